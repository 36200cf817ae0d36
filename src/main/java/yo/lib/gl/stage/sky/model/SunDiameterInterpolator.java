/*
 * Sun diameter keyed by altitude for SkyModel.getSunDiameter: 150 at -12 degrees and 140 at 4,
 * shrinking to 60 at 9.
 */
package yo.lib.gl.stage.sky.model;

import app.core.FloatInterpolator;
import app.core.KeyFrame;

public class SunDiameterInterpolator extends FloatInterpolator {
	public static SunDiameterInterpolator instance = new SunDiameterInterpolator();
	public SunDiameterInterpolator() {
		super(createInput());
	}
	private static KeyFrame[] createInput() {
		KeyFrame[] result = new KeyFrame[] {
				new KeyFrame(-12, 150f),
				new KeyFrame(4, 140f),
				new KeyFrame(9, 60f)
		};
		return result;
	}

}
