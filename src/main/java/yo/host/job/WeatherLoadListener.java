package yo.host.job;

import app.core.DebugLog;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.TaskEvent;

import yo.lib.model.weather.WeatherLoadTask;

/**
 * Finish listener for a WeatherLoadTask started by WeatherRecordCallback: it logs the outcome,
 * detaches itself and marks the callback's WeatherTask done whether or not the load failed, so the
 * geolocation job's weather group can complete.
 */
class WeatherLoadListener implements Listener<Event> {
    final WeatherRecordCallback callback;

    WeatherLoadListener(WeatherRecordCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onEvent(Event event) {
        WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) event).getTask();
        DebugLog.logInfo("DownloadGeoLocationInfoJobService.onWeatherTaskFinish(), request=" + task.getRequest());
        if (task.getError() != null) {
            DebugLog.logInfo("error=" + task.getError());
        }
        task.onFinishSignal.remove(this);
        this.callback.task.done();
    }
}
