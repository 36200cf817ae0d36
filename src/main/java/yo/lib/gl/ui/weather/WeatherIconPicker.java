/*
 * The id table built in the constructor links the two steps. pickWeatherId returns only names that
 * are keys of the table, and convertForDayTime reads the day or night entry for a name.
 * pickForDayTime chains the two, so every null or unknown id becomes WeatherIcon.UNSUPPORTED.
 */
package yo.lib.gl.ui.weather;

import java.util.HashMap;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * Picks the weather icon for a weather: first a weather id from the sky (thunderstorm, then
 * precipitation kind and intensity, then clouds), then the icon index of that id for day or
 * night. Icon indices are the frame numbers of the weather icon sheets and the suffixes of the
 * weather_icons_* drawables. Night differs from day only while the sky is not covered: clear,
 * fair, partly and mostly cloudy have moon icons.
 */
public class WeatherIconPicker {
	private final HashMap<String, int[]> myIcons = new HashMap<>();

	public WeatherIconPicker() {
		// id -> {day, night}
		put("clear", 0, 32);
		put("fair", 1, 33);
		put("partlyCloudy", 2, 34);
		put("mostlyCloudy", 3, 35);
		put("overcast", 4, 4);
		put("rain_light", 10, 10);
		put("rain", 11, 11);
		put("rain_heavy", 12, 12);
		put("snow_light", 13, 13);
		put("snow", 14, 14);
		put("snow_heavy", 15, 15);
		put("hail", 16, 16);
		put("thunderstorm", 20, 20);
		put("thunderstorm_rain", 21, 21);
		put("thunderstorm_rain_light", 40, 40);
		put("thunderstorm_rain_heavy", 41, 41);
		put("thunderstorm_snow", 42, 42);
		put("thunderstorm_hail", 43, 43);
	}

	private void put(String id, int day, int night) {
		myIcons.put(id, new int[]{day, night});
	}

	/**
	 * Null when the weather is missing or says nothing about the sky.
	 */
	public String pickWeatherId(MomentWeather weather) {
		if (weather == null || !weather.have) return null;
		WeatherSky sky = weather.sky;
		Precipitation p = sky.precipitation;
		// Only the exact strings light and heavy change the id; any other intensity, null
		// included, gives the plain id. For example, heavy rain becomes rain_heavy.
		String intensitySuffix = "light".equals(p.intensity) ? "_light" : "heavy".equals(p.intensity) ? "_heavy" : "";
		// A thunderstorm wins over everything else, and with it only rain keeps its intensity.
		// Rain is tested before snow and hail, so a sky that reports several kinds gets the rain
		// id.
		if (sky.thunderstorm.have()) {
			if (p.isRain()) return "thunderstorm_rain" + intensitySuffix;
			if (p.isSnow()) return "thunderstorm_snow";
			if (p.isHail()) return "thunderstorm_hail";
			return "thunderstorm";
		}
		if (p.isRain()) return "rain" + intensitySuffix;
		if (p.isSnow()) return "snow" + intensitySuffix;
		if (p.isHail()) return "hail";
		String clouds = sky.clouds.getValue();
		// The cloud value is used directly as an id, so it must equal a key such as partlyCloudy.
		// Any other value gives null.
		if (clouds == null || !myIcons.containsKey(clouds)) return null;
		return clouds;
	}

	/**
	 * WeatherIcon.UNSUPPORTED for a null or unknown id.
	 */
	public int convertForDayTime(String id, boolean isNight) {
		if (id == null) return WeatherIcon.UNSUPPORTED;
		int[] icons = myIcons.get(id);
		if (icons == null) return WeatherIcon.UNSUPPORTED;
		return icons[isNight ? 1 : 0];
	}

	public int pickForDayTime(MomentWeather weather, boolean isNight) {
		return convertForDayTime(pickWeatherId(weather), isNight);
	}

	public void dispose() {
		myIcons.clear();
	}
}
