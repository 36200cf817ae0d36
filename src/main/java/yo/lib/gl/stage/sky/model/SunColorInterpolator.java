/*
 * Sun colour keyed by altitude and used by SkyModel.getSunColor: orange below the horizon, pale
 * yellows near it, and white at the 5, 12 and 25 degree keyframes.
 */
package yo.lib.gl.stage.sky.model;

import app.core.KeyFrame;
import app.core.color.ColorInterpolator;

public class SunColorInterpolator extends ColorInterpolator {
	public static SunColorInterpolator instance = new SunColorInterpolator();

	public SunColorInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		Integer white = 0xFFFFFF;
		KeyFrame[] result = new KeyFrame[] {
				new KeyFrame(-12, 0xED7524),
				new KeyFrame(-2, 0xE77A33),
				new KeyFrame(-1, 0xFFFFCC),
				new KeyFrame(2.5f, 0xFFF39A),
				new KeyFrame(4, 0xFFF7B8),
				new KeyFrame(5, white),
				new KeyFrame(12, white),
				new KeyFrame(25, white)
		};
		return result;
	}
}
