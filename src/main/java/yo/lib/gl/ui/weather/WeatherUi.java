/*
 * Only a connectionError shows the name followed by the localised word for Error. Every other
 * error that is not skipped shows the name followed by a question mark.
 */
package yo.lib.gl.ui.weather;

import rs.lib.mp.locale.LocaleManager;

/**
 * How weather parameters with an error show in the inspectors: a parameter that the provider does
 * not give ("notProvided") is left out, any other error shows as the parameter name with a
 * question mark. Parameters from a personal weather station may be highlighted.
 */
public class WeatherUi {
	public boolean highlightPwsParams = false;

	public boolean skip(String error) {
		return "notProvided".equals(error);
	}

	public String formatErrorText(String name, String error) {
		if ("connectionError".equals(error)) return name + " " + LocaleManager.getString("Error");
		return name + " ?";
	}

	public void dispose() {
	}
}
