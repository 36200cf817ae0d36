/*
 * Runs as a Kotlin Function0 callback. Unless the engine is destroyed, it adds the engine's
 * weather listener to the remote config signal and copies a remote-config flag into the engine's
 * autoUpdate. It then refreshes the location's current weather from cache, or, on devices older
 * than Lollipop, posts a WeatherAutoUpdateAction to the stage instead.
 */
package yo.wallpaper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.core.DebugLog;
import app.util.DeviceUtils;

import yo.host.YoHost;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.weather.LocationWeather;

class WeatherCacheUpdate implements Function0<Unit>{
	final LocationWeather weather;

	final Wallpaper.WallpaperEngine engine;
	final String locationId;
	
	WeatherCacheUpdate(Wallpaper.WallpaperEngine engine, String locationId, LocationWeather weather) {
		this.engine = engine;
		this.locationId = locationId;
		this.weather = weather;
	}

	@Override
	public Unit invoke() {
		if (engine.isDestroyed) return null;
		RemoteConfigController remoteConfigController = YoHost.getInstance().getAppSettings();		
		remoteConfigController.remoteConfigSignal.add(engine.weatherUpdateListener);
		engine.autoUpdate = remoteConfigController.isAggressiveBackgroundDownloadForbidden();
		// In silent mode the listener and the flag are still set, but no weather refresh is
		// started.
		if (DebugLog.silentMode) return null;
		
		if (!DeviceUtils.hasLollipop) {
			engine.getStage().post(new WeatherAutoUpdateAction(this));
			return null;
		}
		
		YoHost .getInstance() .getModel() .getLocationManager() .updateWeatherFromCache(locationId, "current");

		return null;
	}
	
	
}
