/*
 * Maps weather to sky colors. getSkyCategory returns 2 for mostly cloudy clouds (checked first), 3
 * for overcast and 1 otherwise. getSkyColorForState turns a category into an opaque ARGB color
 * with a darker night shade, and unknown categories fall back to the category 1 colors.
 * getSkyColor gives the day color and uses the category 1 color for null weather.
 */
package yo.notification.forecast;

import rs.lib.util.CoreUtils;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherHelper {


	public static MomentWeather findWeatherAt(ForecastWeather forecast, long time) {
		WeatherInterval interval = forecast.findForecastIntervalForGmt(time);
		return interval == null? null : interval.getWeather();
	}

	public static int getSkyCategory(MomentWeather w) {
		if (CoreUtils.areEqual(w.sky.clouds.getValue(), "mostlyCloudy")) return 2;
		if (w.sky.isOvercast()) return 3;
		return 1;
	}

	public static int getSkyColorForState(int skyState, boolean isNight) {
		switch (skyState) {
		case 2:
			return (isNight) ? 0xff31444a : 0xff4b7d94;
		case 3:
			return (isNight) ? 0xff3b4143 : 0xff838c97;
		}
		return (isNight) ? 0xff222f55 : 0xff3c73aa;
	}

	public static int getSkyColor(MomentWeather w) {
		if (w == null) return 0xff3c73aa;
		int skyState = getSkyCategory(w);
		return getSkyColorForState(skyState, false);
	}
}
