/*
 * Provides a shared float interpolator whose value falls from 50 at key -12, through 40 at key 4,
 * to 30 at key 9.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.KeyFrame;

public class MoonDiameterInterpolator extends FloatInterpolator {
    public static MoonDiameterInterpolator instance = new MoonDiameterInterpolator();
    public MoonDiameterInterpolator() {
        super(createInput());
    }

    private static KeyFrame[] createInput() {
        KeyFrame[] v = {
                new KeyFrame(-12, 50),
                new KeyFrame(4, 40),
                new KeyFrame(9, 30)
        };

        return v;
    }
}
