/*
 * The cache directory name, "weather", used for weather cache files.
 */
package yo.lib.model.weather.cache;

public final class WeatherCacheKt {
	public static final String CACHE_DIR_PATH = "weather";
}
