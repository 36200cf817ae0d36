/*
 * Provides a shared color interpolator running from 0xfbe046 at key 0 to white (0xffffff) at key
 * 7.
 */
package yo.lib.gl.stage.sky.model;

import app.core.KeyFrame;
import app.core.color.ColorInterpolator;

public class MoonColorInterpolator extends ColorInterpolator {
    public static MoonColorInterpolator ourInstance = new MoonColorInterpolator();
    public MoonColorInterpolator() {
        super(createInput());
    }

    private static KeyFrame[] createInput() {
        return new KeyFrame[] {new KeyFrame(0, 0xfbe046), new KeyFrame(7, 0xffffff)};
    }
}
