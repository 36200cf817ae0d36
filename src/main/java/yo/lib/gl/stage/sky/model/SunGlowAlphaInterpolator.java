/*
 * Glow alpha keyed by sun altitude: 0 at -1 degree, 0.8 at the horizon, and full opacity reached
 * at 25 degrees.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.KeyFrame;

public class SunGlowAlphaInterpolator extends FloatInterpolator {
	public static SunGlowAlphaInterpolator instance = new SunGlowAlphaInterpolator();

	public SunGlowAlphaInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		KeyFrame[] result = new KeyFrame[] {
				new KeyFrame(-1, 0f),
				new KeyFrame(0, 0.8f),
				new KeyFrame(25, 1f)
		};
		return result;
	}
}
