/*
 * Sun crown alpha keyed by altitude: 0 at -2 degrees, held at 0.8 between 1 and 4.5 degrees, and 1
 * at 8 degrees.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.KeyFrame;

public class SunCrownAlphaInterpolator extends FloatInterpolator {
	public static SunCrownAlphaInterpolator instance = new SunCrownAlphaInterpolator();

	public SunCrownAlphaInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		Float normal = 0.8f;
		KeyFrame[] result = new KeyFrame[] {
				new KeyFrame(-2, 0f),
				new KeyFrame(1, normal),
				new KeyFrame(4.5f, normal),
				new KeyFrame(8, 1f)
		};
		return result;
	}
}
