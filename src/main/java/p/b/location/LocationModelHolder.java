/*
 * Holds the main location for a location id, built from the host's location manager, and the main
 * moment model on top of it, with astro live tracking turned on. dispose() disposes the moment
 * model before the location and nulls both, so both getters return null afterwards. Weather
 * auto-update is always forced off while DebugLog.silentMode is set.
 */
package p.b.location;

import app.core.DebugLog;

import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;

public class LocationModelHolder {

	private Location location;

	private MomentModel momentModel;

	public LocationModelHolder(String locationId) {
		this.location = new Location(YoHost.getInstance().getModel().getLocationManager(), locationId);
		this.momentModel = new MomentModel(this.location, "main moment model");
		momentModel.astro.setLiveTracking(true);
	}

	public void dispose() {
		this.momentModel.dispose();
		this.momentModel = null;
		this.location.dispose();
		this.location = null;
	}

	public Location getLocation() {
		return location;
	}


	public MomentModel getMomentModel() {
		return momentModel;
	}

	public void setWeatherAutoUpdate(boolean autoUpdate) {
		if (DebugLog.silentMode) autoUpdate = false;
		LocationWeather w = location.weather;
		w.current.setAutoUpdate(autoUpdate);
		w.forecast.setAutoUpdate(autoUpdate);
	}
}
