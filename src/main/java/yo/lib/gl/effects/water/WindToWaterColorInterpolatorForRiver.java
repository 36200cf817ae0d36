/*
 * Defines a color interpolator built from two key frames, at positions 0 and 20, and exposes one
 * shared static instance of it.
 */
package yo.lib.gl.effects.water;

import app.core.KeyFrame;
import app.core.color.ColorInterpolator;

public class WindToWaterColorInterpolatorForRiver extends ColorInterpolator {

	public static WindToWaterColorInterpolatorForRiver instance = new WindToWaterColorInterpolatorForRiver();
	
	public WindToWaterColorInterpolatorForRiver() {
		super(new KeyFrame[] {
			new KeyFrame(0, 0x7DA8),
			new KeyFrame(20, 0x1A2328),
		}
		);
	}
}
