/*
 * Wraps a WeatherCacheUpdate as a callback that forwards a cached-weather refresh of its location
 * to the main thread, and skips it if the engine was destroyed in the meantime.
 */
package yo.wallpaper;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.core.SystemContext;

import yo.host.YoHost;

/**
 * The deferred weather cache refresh of a wallpaper location: it runs on the stage and hands the
 * refresh back to the main thread, where the location manager lives.
 */
class WeatherAutoUpdateAction implements Function0<Unit> {
    private final WeatherCacheUpdate update;

    WeatherAutoUpdateAction(WeatherCacheUpdate update) {
        this.update = update;
    }

    @Override
    public Unit invoke() {
        // Returns at once; the refresh runs later on the main thread, where the engine check is
        // made.
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            if (update.engine.isDestroyed) return null;
            YoHost.getInstance().getModel().getLocationManager().updateWeatherFromCache(update.locationId, "current");
            return null;
        });
        return null;
    }
}
