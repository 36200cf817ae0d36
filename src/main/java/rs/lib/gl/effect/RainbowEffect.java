/*
 * A SweepEffect built from the given gradient texture and named "RainbowEffect"; it adds no
 * behaviour of its own.
 */
package rs.lib.gl.effect;

import app.render.BaseTexture;

/**
 * A rainbow: a sweep arc whose texture is the rainbow colour gradient across the ring width.
 */
public class RainbowEffect extends SweepEffect {

    public RainbowEffect(BaseTexture gradientTexture) {
        super(gradientTexture);
        name = "RainbowEffect";
    }
}
