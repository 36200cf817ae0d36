/*
 * Interpolates a cloud light color over four key frames, from 0x172E60 at -10 through 0xFAD9D9 at
 * 5 to white, held from 8 to 25.
 */
package yo.lib.gl.stage.model.light;

import app.core.KeyFrame;
import app.core.color.ColorInterpolator;

public class CloudLightForCleanSkyInterpolator extends ColorInterpolator {
	public CloudLightForCleanSkyInterpolator() {
		super(createInput());
	}
	
	private static KeyFrame[] createInput() {
		Integer[] d = {0x172E60, 0xFAD9D9, 0xffffff};
		KeyFrame[] table = {
			new KeyFrame(-10, d[0]),
			new KeyFrame(5, d[1]),
			new KeyFrame(8, d[2]),
			new KeyFrame(25, d[2])
		};
		
		return table;
	}
}
