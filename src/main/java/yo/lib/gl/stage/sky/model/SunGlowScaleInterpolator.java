/*
 * Glow scale keyed by sun altitude: 0.37 at the horizon, rising to 0.5 at 8 degrees and held there
 * through 25.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.KeyFrame;

public class SunGlowScaleInterpolator extends FloatInterpolator {
	public static SunGlowScaleInterpolator instance = new SunGlowScaleInterpolator();

	public SunGlowScaleInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		Float normal = 0.5f;
		KeyFrame[] result = new KeyFrame[] {
				new KeyFrame(0f, 0.37f),
				new KeyFrame(8,normal),
				new KeyFrame(25,normal)
		};
		return result;
	}
}
