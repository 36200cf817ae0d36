/*
 * Keeps, for one first-home id, which provider id is chosen for each weather request kind, and
 * saves and restores that choice as JSON. setProvider stores a new id only when it differs from
 * the current one, then asks the owning WeatherManager to invalidate. buildFromJson creates an
 * instance from a JSON object and fills the map through readJson without triggering invalidation.
 * writeJson writes back the same three keys that buildFromJson and readJson read.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.json.JsonUtils;

public final class FirstHomeWeatherProviders {
	public static final Companion Companion = new Companion();
	private final String firstHomeId;
	/**
	 * Keyed by request id ("current" or "forecast"); a missing key makes getProvider return null.
	 */
	private final HashMap<String, String> myProviders;
	private final WeatherManager myHost;

	public FirstHomeWeatherProviders(WeatherManager host, String firstHomeId) {
		this.myProviders = new HashMap<>();
		// Because of this check, every instance has a non-null first-home id.
		if (firstHomeId == null) {
			throw new IllegalStateException("firstHomeId is null".toString());
		}
		this.myHost = host;
		this.firstHomeId = firstHomeId;
	}

	public final String getFirstHomeId() {
		return this.firstHomeId;
	}

	public final String getProvider(String requestId) {
		// Only ids in WEATHER_REQUESTS pass, so "nowcasting" is rejected here even though
		// WeatherRequest defines it.
		if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) {
			throw new IllegalStateException(("Unexpected requestId=" + requestId).toString());
		}
		return this.myProviders.get(requestId);
	}

	public final void setProvider(String requestId, String providerId) {
		if (!WeatherRequest.WEATHER_REQUESTS.contains(requestId)) {
			throw new IllegalStateException(("Unexpected requestId=" + requestId).toString());
		} else if (!Objects.equals(getProvider(requestId), providerId)) {
			this.myProviders.put(requestId, providerId);
			invalidate();
		}
	}

	private final void invalidate() {
		this.myHost.invalidate();
	}

	private final void readJson(JsonObject json) {
		// Writes the map directly and does not call invalidate; it runs only on a fresh instance
		// built in buildFromJson.
		this.myProviders.put("current", JsonUtils.getString(json, "currentProviderId"));
		this.myProviders.put("forecast", JsonUtils.getString(json, "forecastProviderId"));
	}

	public final void writeJson(Map<String, JsonElement> map) {
		String str = this.firstHomeId;
		if (str != null) {
			JsonUtils.putString(map, "firstHomeId", str);
			JsonUtils.putString(map, "currentProviderId", this.myProviders.get("current"));
			JsonUtils.putString(map, "forecastProviderId", this.myProviders.get("forecast"));
			return;
		}
		throw new IllegalStateException("myFirstHomeId is null".toString());
	}

	public static final FirstHomeWeatherProviders buildFromJson(WeatherManager weatherManager, JsonObject json) {
		return Companion.buildFromJson(weatherManager, json);
	}

	public static final class Companion {
		private Companion() {
		}

		public final FirstHomeWeatherProviders buildFromJson(WeatherManager weatherManager, JsonObject json) {
			// A null object gives a null result without logging.
			if (json == null) {
				return null;
			}
			String firstHomeId = JsonUtils.getString(json, "firstHomeId");
			// The whole JSON is logged before the error so the bad record can be inspected; the
			// caller gets null instead of an exception.
			if (firstHomeId == null) {
				ErrorLogger.Companion.log("json", JsonUtils.stringify(json));
				ErrorLogger.Companion.log(new IllegalStateException("firstHomeId missing"));
				return null;
			}
			FirstHomeWeatherProviders firstHomeWeatherProviders = new FirstHomeWeatherProviders(weatherManager, firstHomeId);
			firstHomeWeatherProviders.readJson(json);
			return firstHomeWeatherProviders;
		}
	}
}
