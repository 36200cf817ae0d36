/*
 * Interpolates a float brightness from 0.18 at key -12, rising through five frames to 1.0 at key
 * 10.
 */
package yo.lib.gl.stage.model.light;

import app.core.FloatInterpolator;
import app.core.KeyFrame;

public class OvercastSheetBrightnessInterpolator extends FloatInterpolator {
	private static final float SCALE = 0.6F;
	
	public OvercastSheetBrightnessInterpolator() {
		super(createInput());
	}
	
	private static KeyFrame[] createInput() {
		KeyFrame[] table = {
			new KeyFrame(-12, 0.18F),
			new KeyFrame(-5, 0.20400001F),
			new KeyFrame(-3, 0.342F),
			new KeyFrame(2, 0.54F),
			new KeyFrame(5, 0.9F),
			new KeyFrame(10, 1.0F)
		};
		
		return table;
	}
}
