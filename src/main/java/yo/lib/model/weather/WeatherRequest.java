/*
 * Describes one weather query: a resolved location id, a request kind, optional provider and
 * station ids, extra URL params, and cache and mode flags. WeatherDownloadTask turns it into a
 * URL, and the cache code uses its location, kind and provider to find records. The constructor
 * must run on the thread that ThreadControllerProvider asserts, and it normalizes the location id,
 * rejecting "#home" and "". It also looks up the LocationInfo that resolveServerProviderId falls
 * back on when no provider is set explicitly.
 */
package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import rs.lib.mp.MapUtil;
import rs.lib.mp.ThreadControllerProvider;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;

public final class WeatherRequest {
	public static final String ALL = "*";
	public static final String CURRENT = "current";
	public static final Companion Companion = new Companion();
	public static final String FORECAST = "forecast";
	public static final String NOWCASTING = "nowcasting";
	public static final String PROVIDER_DEFAULT = "default";
	public static final String PROVIDER_FORECA = "foreca";
	public static final String PROVIDER_FORECA_NOWCASTING = "foreca-nowcasting";
	public static final String PROVIDER_METAR = "metar";
	public static final String PROVIDER_METNO = "yrno";
	public static final String PROVIDER_NWS = "nws";
	public static final String PROVIDER_OWM = "owm";
	/**
	 * Only these two kinds are accepted by FirstHomeWeatherProviders; NOWCASTING is not in the
	 * list.
	 */
	public static final List<String> WEATHER_REQUESTS = new ArrayList<>(Arrays.asList(CURRENT, FORECAST));
	public boolean background;
	public String clientItem;
	private final LocationInfo info;
	public long downloadDelay;
	private boolean ignoreHttpCache;
	private boolean ignoreLocalCache;
	private boolean ignoreServerCache;
	public boolean manual;
	public Map<String, String> params;
	private String providerId;
	private String requestId;
	private String stationId;
	private String locationId;

	public WeatherRequest(String locationId, String requestId) {
		this.locationId = locationId;
		// HTTP cache bypass is on by default, so download URLs get a no_cache param unless the
		// caller turns it off.
		this.ignoreHttpCache = true;
		ThreadControllerProvider.get().assertThread();
		// Both checks below run on the normalized id; "#home" must already have been resolved to a
		// real location by the caller.
		this.locationId = LocationUtil.normalizeIdNotNull(this.locationId);
		if (!Objects.equals(this.locationId, "#home")) {
			if (!Objects.equals(this.locationId, "")) {
				this.requestId = requestId;
				// Null passes setProviderId's empty-string check and means "use the server's
				// provider for this location".
				setProviderId(null);
				this.stationId = null;
				this.params = new HashMap<>();
				// The info is looked up only here; a later setLocationId does not refresh it.
				this.info = LocationInfoCollection.Companion.geti().get(this.locationId);
				return;
			}
			throw new IllegalArgumentException("locationId is an empty string".toString());
		}
		throw new IllegalArgumentException("locationId must be resolved".toString());
	}

	public final boolean getIgnoreHttpCache() {
		return this.ignoreHttpCache;
	}

	public final boolean getIgnoreLocalCache() {
		return this.ignoreLocalCache;
	}

	public final boolean getIgnoreServerCache() {
		return this.ignoreServerCache;
	}

	public final LocationInfo getInfo() {
		return this.info;
	}

	public final String getLocationId() {
		return this.locationId;
	}

	public final String getProviderId() {
		return this.providerId;
	}

	public final String getRequestId() {
		return this.requestId;
	}

	public final String getStationId() {
		return this.stationId;
	}

	/**
	 * An explicit provider wins. Otherwise the location's server info is asked for the provider of
	 * this request kind. For example, with providerId null and requestId "forecast", the result is
	 * info.getServerInfo().getProviderId("forecast").
	 */
	public final String resolveServerProviderId() {
		String str = this.providerId;
		if (str != null) {
			return str;
		}
		if (!Objects.equals(this.locationId, "")) {
			return this.info.getServerInfo().getProviderId(this.requestId);
		}
		throw new IllegalStateException("locationId is an empty string".toString());
	}

	public final void setIgnoreHttpCache(boolean ignoreHttpCache) {
		this.ignoreHttpCache = ignoreHttpCache;
	}

	public final void setIgnoreLocalCache(boolean ignoreLocalCache) {
		this.ignoreLocalCache = ignoreLocalCache;
	}

	public final void setIgnoreServerCache(boolean ignoreServerCache) {
		this.ignoreServerCache = ignoreServerCache;
	}

	public final void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public final void setProviderId(String providerId) {
		// The empty string is rejected; null is allowed and means no explicit provider.
		if (!(!Objects.equals(providerId, ""))) {
			throw new IllegalStateException("WeatherRequest.setProviderId(), providerId is empty string".toString());
		}
		this.providerId = providerId;
	}

	public final void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public final void setStationId(String stationId) {
		this.stationId = stationId;
	}

	@Override
	public final String toString() {
		// Produces, for example, "L/current/p, stationId=s"; the provider and station parts appear
		// only when set.
		String str = this.locationId + '/' + this.requestId;
		if (this.providerId != null) {
			str = str + '/' + this.providerId;
		}
		if (this.stationId != null) {
			str = str + ", stationId=" + this.stationId;
		}
		if (this.ignoreServerCache) {
			str = str + ", ignoreServerCache=" + this.ignoreServerCache;
		}
		String paramsString = MapUtil.toLogString(this.params);
		// The params section is added only when MapUtil gives a non-empty string.
		if (paramsString == null || Objects.equals("", paramsString)) {
			return str;
		}
		return str + '\n' + "params..." + '\n' + paramsString;
	}

	public static final class Companion {
		private Companion() {
		}
	}
}
