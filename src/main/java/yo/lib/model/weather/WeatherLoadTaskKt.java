/*
 * The minimum gap between manual weather updates, 5000 ms (five seconds).
 */
package yo.lib.model.weather;

public final class WeatherLoadTaskKt {
	public static final long MIN_MANUAL_UPDATE_INTERVAL_MS = ((long) 5000);
}
