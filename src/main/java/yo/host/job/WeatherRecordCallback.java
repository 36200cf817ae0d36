/*
 * Takes the best transient weather record found for one request kind of the geolocation job and
 * completes that request's WeatherTask. A present and updated record ends the task at once, and so
 * does a load already in progress for "#home". Otherwise it starts a background WeatherLoadTask
 * for "#home", and its WeatherLoadListener calls done() when the load finishes.
 */
package yo.host.job;

import app.core.DebugLog;
import app.core.task.WeatherTask;

import yo.host.YoHost;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

class WeatherRecordCallback implements WeatherCacheRecord.Callback {
    final String requestId;
    /**
     * The task returned by requestWeather; on every path below it is either completed here or
     * later by the load's listener.
     */
    final WeatherTask task;

    WeatherRecordCallback(DownloadGeoLocationInfoJobService service, String requestId, WeatherTask task) {
        this.requestId = requestId;
        this.task = task;
    }

    @Override
    public void run(WeatherCacheRecord r) {
        // Logging runs only when file logging is on and does not affect the decision below.
        if (DebugLog.fileLogEnabled) {
            String recordInfo;
            if (r != null) {
                recordInfo = "updated=" + r.isUpdated() + ", location=" + r.getLocationId();
            } else {
                recordInfo = "null";
            }
            DebugLog.logInfo("DownloadGeoLocationJobService, findUpdatedWeather, callback(), request=" + this.requestId + ", record: " + recordInfo);
            DebugLog.logInfo("request=" + this.requestId + ", good weather record not found, instantly update weather");
        }
        if (r == null || !r.isUpdated()) {
            WeatherRequest sr;
            sr = YoHost.getInstance().getModel().getLocationManager().createWeatherRequest("#home", this.requestId);
            sr.background = true;
            sr.clientItem = "geoJob_s";
            // Checking for a load in progress avoids a second download for the same home request
            // and provider; the task is completed right away instead.
            boolean loading = WeatherManager.geti().isLoading("#home", this.requestId, sr.getProviderId());
            if (loading) {
                this.task.done();
                return;
            }
            WeatherLoadTask weatherTask = new WeatherLoadTask(sr);
            weatherTask.setName(weatherTask.getName() + ", from DownloadGeoLocationInfoJobService");
            weatherTask.onFinishSignal.add(new WeatherLoadListener(this));
            weatherTask.start();
            return;
        }
        this.task.done();
    }
}
