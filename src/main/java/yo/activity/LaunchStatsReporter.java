/*
 * Sends analytics events describing how the app was opened and how it is set up.
 * reportExternalLink reads the launch intent's referrer and reports web and some app referrers.
 * reportLaunchStats reads the location manager, the stored options, the shortcut manager's home
 * landscape and the alarm clock settings, and sends one event per setting. The constructor and
 * reset keep no state, so both report methods can be called in any order and repeatedly.
 */
package yo.activity;

import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.jsonload.JsonUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import rs.lib.mp.Analytics;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.options.SoundOptions;
import yo.lib.model.landscape.NativeLandscapeIds;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;

public class LaunchStatsReporter {

	public LaunchStatsReporter(MainFragment fragment) {
	}

	/**
	 * Prefers the Uri in EXTRA_REFERRER and falls back to parsing the EXTRA_REFERRER_NAME string.
	 * Returns null when neither extra is present or the string fails to parse.
	 */
	private Uri getReferrerUri(Intent intent) {
		Uri uri = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
		if (uri != null) return uri;
		String urlString = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
		if (urlString != null) {
			try {
				return Uri.parse(urlString);
			} catch (ParseException ignored) {
			}
		}
		return null;
	}

	public void reset() {
	}

	public void reportExternalLink(Intent intent) {
		Uri uri = getReferrerUri(intent);
		// Launches without a referrer send nothing.
		if (uri == null) return;

		String packageName;

		// getScheme may return null for a relative Uri, so equals is called on the constant.
		if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
			Map<String, String> parameters = new HashMap<String, String>();
			parameters.put("source", "web");
			Analytics.trackEvent("external_link_visit", parameters);
		} else if ("android-app".equals(uri.getScheme())) {
			packageName = AndroidAppUri.newAndroidAppUri(uri).getPackageName();
			// Only the search app's package sends an event; other packages and other schemes send
			// nothing.
			if ("com.google.android.googlequicksearchbox".equals(packageName)) {
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("source", "Google app");
				Analytics.trackEvent("external_link_visit", parameters);
			} else if ("com.google.appcrawler".equals(packageName)) {
			}
		}
	}


	public void reportLaunchStats() {
		LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
		// The geo location event is sent on every call; the provider and station events below need
		// a known home location.
		boolean isGeoLocationEnabled = locationManager.isGeoLocationEnabled();
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("value", Boolean.toString(isGeoLocationEnabled));
		Analytics.trackEvent("geo_location", parameters);

		String homeId = locationManager.resolveHomeId();
		// With no info for the resolved home id, the provider, station and landscape-choice events
		// are all skipped.
		LocationInfo locationInfo = LocationInfoCollection.geti().get(homeId);
		if (locationInfo != null) {
			String currentProviderId = locationManager.findProviderId(homeId, "current");
			parameters = new HashMap<String, String>();
			parameters.put("providerId", currentProviderId);
			Analytics.trackEvent("current_provider", parameters);

			String forecastProviderId = locationManager.findProviderId(homeId, "forecast");
			parameters = new HashMap<String, String>();
			parameters.put("providerId", forecastProviderId);
			Analytics.trackEvent("forecast_provider", parameters);

			if (locationInfo.getStationInfo() != null) {
				Analytics.trackEvent("weather_station_selected", (Map) null);
			}

			parameters = new HashMap<String, String>();
			parameters.put("value", Boolean.toString(GeneralOptions.isLandscapeSelected()));
			Analytics.trackEvent("was_landscape_selected", parameters);
		}

		String landscapeId = YoHost.getInstance().getShortcutManager().getLandscapeId("#home");
		// landscapes hosted on the app's own server
		boolean isOwnServerLandscape = landscapeId.contains("landscape.examplesoft.example");
		// A custom picture is any id that is not in the native list, not #random and not empty.
		// For example, #random is reported as is, a native id is reported as is, and any other id
		// is reduced to one of two fixed picture labels. The label depends on whether the id
		// contains the app's own landscape host.
		int nativeLandscapeFilterIndex = Arrays.asList(NativeLandscapeIds.IDS).indexOf(landscapeId);
		boolean isPicture = (nativeLandscapeFilterIndex == -1) && !"#random".equals(landscapeId) && !CoreUtils.areEqual(landscapeId, "");
		String reportedLandscapeId = landscapeId;
		if (isPicture) {
			if (isOwnServerLandscape) {
				reportedLandscapeId = "picture_examplesoft";
			} else {
				reportedLandscapeId = "picture";
			}
		}

		// Only launches after the thirtieth, that is a count of 31 or more, send these events.
		if (GeneralOptions.getLaunchCount() > 30) {
			Map <String, String> v = new HashMap<String, String>();
			v.put("id", reportedLandscapeId);
			Analytics.trackEvent("landscapes_30_launches", v);

			// Own-server pictures also send the raw location and landscape ids, which the reduced
			// label hides.
			if (isPicture && isOwnServerLandscape) {
				v = new HashMap<String, String>();
				v.put("locationId", homeId);
				v.put("landscapeId", landscapeId);
				Analytics.trackEvent("examplesoft_landscapes_30_launches", v);
			}
		}

		// Always sent, with the reduced id, so custom picture ids never appear here.
		Analytics.trackEvent("landscape", reportedLandscapeId);

		// Any volume above zero counts as sound on.
		boolean isSoundOn = SoundOptions.getVolume() > 0;
		parameters = new HashMap<String, String>();
		parameters.put("on", Boolean.toString(isSoundOn));
		Analytics.trackEvent("sound_on", parameters);

		JSONObject alarms = JsonUtil.getObject(Options.getRead().getJson(), "alarmClock/alarms");
		boolean isAlarmEnabled = false;
		// Walks every alarm stored under alarmClock/alarms, and any one with enabled equal to 1
		// makes the result true. With no alarms object or no keys, false is reported.
		if (alarms != null && alarms.names() != null) {
			JSONArray names = alarms.names();
			int count = names.length();
			for (int i = 0; i < count; i++) {
				String key = (String) JsonUtil.getItem(names, i);
				int enabled = JsonUtil.getInt(JsonUtil.getObject(alarms, key), "enabled");
				if (enabled == 1) {
					isAlarmEnabled = true;
				}
			}
		}
		parameters = new HashMap<String, String>();
		parameters.put("enabled", Boolean.toString(isAlarmEnabled));
		Analytics.trackEvent("alarm_clock_enabled", parameters);
	}
}
