/*
 * Builds sunlight color key frames once per instance, choosing a table by DebugLog.isWebBuild.
 * Both tables end white from 7 to 25.
 */
package yo.lib.gl.stage.model.light;

import app.core.DebugLog;
import app.core.KeyFrame;
import app.core.color.ColorInterpolator;

public class SunlightColorInterpolator extends ColorInterpolator {
	/**
	 * Public and not final, and also read by MoonLightInterpolator, so a change here affects only
	 * interpolators constructed after it.
	 */
	public static int NIGHT_LIGHT_COLOR = 0x1d314d;
	public SunlightColorInterpolator() {
		super(createInput());
	}
	
	private static KeyFrame[] createInput() {
		KeyFrame[] table;
		// The web table stays at one pale color from -12 to 1 and has no night frame. The other
		// table goes from the night color at -10 through twilight shades.
		if (DebugLog.isWebBuild) {
			Integer[] f = {
				0x3C5F7D, // pale
				0xAC7B57, // sunset
				0xFAD9D9,
				0xffffff,
				0xffffff
			};
			
			table = new KeyFrame[] {
				new KeyFrame(-12, f[0]),
				new KeyFrame(0, f[0]),
				new KeyFrame(1, f[0]),
				new KeyFrame(2, f[1]),
				new KeyFrame(4, f[2]),
				new KeyFrame(7, f[3]),
				new KeyFrame(25, f[4])
			};
		}
		else {
			Integer[] f = {
				NIGHT_LIGHT_COLOR, // night
				0x563D2B, // deep twilight
				0x916748, // twilight
				0xAC7B57, // sunset
				0xFAD9D9,
				0xffffff,
				0xffffff
			};
				
			table = new KeyFrame[] {
				new KeyFrame(-10, f[0]),
				new KeyFrame(-5, f[1]),
				new KeyFrame(-3, f[2]),
				new KeyFrame(2, f[3]),
				new KeyFrame(4, f[4]),
				new KeyFrame(7, f[5]),
				new KeyFrame(25, f[6])
			};
		}
		
		return table;
	};
}
