/*
 * Builds a color set from a theme name. "day" and "night" fill all three ARGB colors. Any other
 * name sets only the background to 0 and leaves the foreground and accent null. A null name makes
 * the switch throw NullPointerException.
 */
package yo.host.options.theme;

public class ColorTheme {
	public Integer backgroundColor, foregroundColor, accentColor;

	private ColorTheme() {

	}

	public static ColorTheme forTheme(String theme) {
		ColorTheme result = new ColorTheme();
		switch (theme) {
			case "day":
				result.backgroundColor = 0xffffffff;
				result.foregroundColor = 0xde000000;
				result.accentColor = 0x8a000000;
				break;
			case "night":
				result.backgroundColor = 0xff000000;
				result.foregroundColor = 0xffffffff;
				result.accentColor = 0xb3ffffff;
				break;
			default:
				result.backgroundColor = 0;
				break;
		}
		return result;
	}
}
