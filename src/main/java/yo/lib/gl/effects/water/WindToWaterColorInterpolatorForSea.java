/*
 * Defines a color interpolator whose two key frames, at positions 0 and 20, come from createInput,
 * and exposes one shared static instance of it.
 */
package yo.lib.gl.effects.water;

import app.core.KeyFrame;
import app.core.color.ColorInterpolator;

public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {
	
	public static WindToWaterColorInterpolatorForSea instance = new WindToWaterColorInterpolatorForSea();

	public WindToWaterColorInterpolatorForSea() {
		super(createInput());
	}
	
	private static KeyFrame[] createInput(){
		return new KeyFrame[] {
			new KeyFrame(0, 0x7DA8),
			new KeyFrame(20, 0x06184B),
		};
	}
}
