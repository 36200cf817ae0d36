/*
 * Creates the host's implementations of shared app services (config assets, location monitoring,
 * logging, analytics and the map), with a new instance on each call.
 */
package yo.host;

import android.app.Activity;
import android.content.Context;

import app.core.AssetSource;
import app.location.AndroidLocationMonitor;
import app.location.LocationMonitor;
import app.map.MapController;

import rs.lib.mp.AnalyticsSink;
import rs.lib.mp.LogSink;

import yo.host.map.YoGoogleMap;
import yo.host.geolocation.GoogleGeoLocationMonitor2;
import yo.host.remoteconfig.FirebaseConfigProvider;

public final class HostComponentFactory {
	public final AssetSource createAssetSource() {
		return new FirebaseConfigProvider();
	}

	/**
	 * Only the id "pure_android" selects the platform-based monitor; any other id, null included,
	 * gets GoogleGeoLocationMonitor2.
	 */
	public final LocationMonitor createLocationMonitor(Context context, String id) {
		if ("pure_android".equals(id)) {
			return new AndroidLocationMonitor(context);
		}
		return new GoogleGeoLocationMonitor2(context);
	}

	public final LogSink createLogSink() {
		return new CrashlyticsLogger();
	}

	public final AnalyticsSink createAnalyticsSink() {
		return new FirebaseAnalyticsTracker();
	}

	public final MapController createGoogleMap(Activity activity) {
		return new YoGoogleMap(activity);
	}
}
