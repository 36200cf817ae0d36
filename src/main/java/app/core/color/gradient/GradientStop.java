/*
 * A mutable colour stop with public fields; copy() gives an independent stop with the same three
 * values.
 */
package app.core.color.gradient;

/**
 * A colour stop of a gradient: an RGB colour with its alpha at a position (0..255 along the
 * gradient).
 */
public class GradientStop {
    public int color;
    public float position;
    public float alpha;

    public GradientStop(int color, float position) {
        // Alpha defaults to 1, fully opaque.
        this(color, position, 1);
    }

    public GradientStop(int color, float position, float alpha) {
        this.color = color;
        this.position = position;
        this.alpha = alpha;
    }

    public GradientStop copy() {
        return new GradientStop(color, position, alpha);
    }

    @Override
    public String toString() {
        // Like AlphaColor, the hex colour has no leading zeros.
        return "color=0x" + Integer.toHexString(color) + ", position=" + position + ", alpha=" + alpha;
    }
}
