/*
 * Supplies four sun-level keyframes to ColorInterpolator for the mist colour: darker greys from 0
 * down to -12 and the sky model's overcast top colour at 5. instance is a shared, ready-made
 * object.
 */
package yo.lib.gl.stage.sky.model;

import app.core.KeyFrame;
import app.core.color.ColorInterpolator;

public class SunLevelToMistColor extends ColorInterpolator {

	public static SunLevelToMistColor instance = new SunLevelToMistColor();
	
	public SunLevelToMistColor() {
		super(createInput());
	}
	
	private static KeyFrame[] createInput() {
		return new KeyFrame[] {
			new KeyFrame(-12, 0x202020),
			new KeyFrame(-5, 0x404040),
			new KeyFrame(0, 0x808080),
			new KeyFrame(5, SkyModel.TOP_OVERCAST_COLOR)
		};
	}
}
