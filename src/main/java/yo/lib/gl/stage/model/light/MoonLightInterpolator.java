/*
 * Interpolates moon light from SunlightColorInterpolator.NIGHT_LIGHT_COLOR at key 0 to 0x264167 at
 * key 20.
 */
package yo.lib.gl.stage.model.light;

import app.core.KeyFrame;
import app.core.color.ColorInterpolator;

public class MoonLightInterpolator extends ColorInterpolator {
	public MoonLightInterpolator() {
		super(createInput());
	}

	private static KeyFrame[] createInput() {
		Integer[] colors = {
			SunlightColorInterpolator.NIGHT_LIGHT_COLOR,
			0x264167,
		};

		KeyFrame[] table = {
			new KeyFrame(0, colors[0]),
			new KeyFrame(20, colors[1])
		};

		return table;
	}
}
