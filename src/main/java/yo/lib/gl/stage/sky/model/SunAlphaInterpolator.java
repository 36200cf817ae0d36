/*
 * Alpha keyed by sun altitude, with keyframes giving 0 at -4 degrees and 1 at -2 degrees through
 * the i++ values.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.KeyFrame;

public class SunAlphaInterpolator extends FloatInterpolator {
	public SunAlphaInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		int i = 0;
		KeyFrame[] result = new KeyFrame[] {
				new KeyFrame(-4, i++),
				new KeyFrame(-2, i++)
		};
		return result;
	}

}
