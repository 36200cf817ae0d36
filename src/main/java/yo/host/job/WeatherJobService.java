/*
 * Runs a scheduled weather refresh for one location and one request kind, both read from the job
 * extras. runJob validates the extras, resolves the location and skips the download when
 * up-to-date weather is already known. For a geolocated "#home" that check uses the best transient
 * record; for other locations it uses the weather cache. Otherwise loadWeather starts a
 * WeatherLoadTask, with a delay for limited providers while a background limit is active and the
 * screen is off. Bad extras make the jobs controller reschedule all jobs and end this one without
 * a reschedule.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.HashMap;

import app.core.DebugLog;
import app.util.DeviceUtils;

import rs.lib.core.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.TaskEvent;

import yo.host.YoHost;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheRecord;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WeatherJobService extends JobService {
    /**
     * Entries are added in loadWeather just before the load task is built; runJob's early exits
     * call jobFinished directly and never add one.
     */
    private HashMap<Integer, WeatherJobItem> pendingJobs = new HashMap<>();

    public void runJob(JobParameters jobParameters) {
        final int jobId = jobParameters.getJobId();
        PersistableBundle extras = jobParameters.getExtras();
        // A null bundle throws here and is caught. An empty or null bundle triggers
        // rescheduleJobs, and the reads below still run: with an empty bundle every getString
        // returns null, so the locationId check ends the job.
        try {
            if (extras.isEmpty()) {
                DebugLog.analyticsAssertLabeled("Jobs.WeatherJobService.onStartJob(), extras empty", "skip and rescheduleJobs()");
                YoHost.getInstance().getJobController().rescheduleJobs();
            }
        } catch (NullPointerException e) {
            DebugLog.analyticsAssertLabeled("Jobs.WeatherJobService.onStartJob(), NPE inside jobParams.getExtras()", "skip and rescheduleJobs()");
            YoHost.getInstance().getJobController().rescheduleJobs();
        }
        String locationId;
        String requestId;
        String clientItemId;
        // With a null bundle these reads throw; the job then ends without a reschedule of its own,
        // after rescheduleJobs has run.
        try {
            locationId = extras.getString("locationId");
            requestId = extras.getString("requestId");
            clientItemId = extras.getString("clientItem");
        } catch (NullPointerException e2) {
            DebugLog.analyticsAssertLabeled("Jobs.WeatherJobService.onStartJob(), NPE inside extras.getString()", "skip and rescheduleJobs()" +
                    ", jobId=" + jobId +
                    ", log...\n" + DebugLog.getLogBuffer() +
                    "\ncaused by...\n" + Log2.getStackTraceString(e2));
            YoHost.getInstance().getJobController().rescheduleJobs();
            jobFinished(jobParameters, false);
            return;
        }
        // A missing locationId is logged with the recent log buffer, then handled like unreadable
        // extras.
        if (locationId == null) {
            DebugLog.analyticsAssertLabeled("Jobs.WeatherJobService.onStartJob(), locationId=null",
                    "skip and rescheduleJobs(), jobId=" + jobId +
                            ", log...\n" + DebugLog.getLogBuffer());
            YoHost.getInstance().getJobController().rescheduleJobs();
            jobFinished(jobParameters, false);
            return;
        }
        // Unlike a missing locationId, a missing requestId throws instead of ending the job.
        if (requestId == null) {
            throw new RuntimeException("requestId is null, locationId=" + locationId);
        }
        // A null from resolveId skips the whole block and reaches the exception at the end of the
        // method.
        String resolvedId = YoHost.getInstance().getModel().getLocationManager().resolveId(locationId);
        if (resolvedId != null) {
            LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
            WeatherRequest sr = locationManager.createWeatherRequest(locationId, requestId);
            boolean localWeatherIsActual;
            // For the geolocated home location the freshness check uses
            // findBestTransientWeatherRecord instead of the cache; its callback either loads or
            // finishes the job, and runJob returns without waiting.
            if ("#home".equals(locationId) && locationManager.isGeoLocationEnabled()) {
                locationManager.findBestTransientWeatherRecord(
                    true,
                        requestId,
                        bestRecord -> {
                            // No record, or a record that is not updated, means the weather must
                            // be downloaded.
                            if ((bestRecord == null || !bestRecord.isUpdated())) {
                                loadWeather(
                                        jobParameters,
                                        locationId,
                                        requestId,
                                        clientItemId
                                );
                            } else {
                                WeatherJobService.this.jobFinished(jobParameters, false);
                            }
                        }
                );
                return;
            }

            // Any other location is checked in the weather cache, and an updated record ends the
            // job with no download and no reschedule.
            WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(sr, false);
            localWeatherIsActual = record != null && record.isUpdated();
            if (localWeatherIsActual) {
                WeatherJobService.this.jobFinished(jobParameters, false);
                return;
            }

            loadWeather(jobParameters, locationId, requestId, clientItemId);
            return;
        }

        throw new RuntimeException("resolvedId is null, locationId=" + locationId);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        int jobId = jobParameters.getJobId();

        YoHost.getInstance().whenReady(() -> runJob(jobParameters));

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        int jobId = jobParameters.getJobId();
        WeatherJobItem item = pendingJobs.remove(jobId);
        if (item != null && item.task != null) {
            item.task.cancel();
        }
        return false;
    }

    private void loadWeather(JobParameters jobParameters, final String locationId, final String requestId, final String clientItemId) {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        final int jobId = jobParameters.getJobId();
        WeatherRequest sr = locationManager.createWeatherRequest(locationId, requestId);
        // If the same location, request and provider is already loading, this job ends at once
        // without a reschedule and leaves that load running.
        boolean loading = WeatherManager.geti().isLoading(locationId, requestId, sr.getProviderId());
        DebugLog.logInfo("WeatherJobService.loadWeather(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItemId + ", loading=" + loading);
        if (loading) {
            jobFinished(jobParameters, false);
            return;
        }
        final WeatherJobItem item = new WeatherJobItem();
        item.params = jobParameters;
        pendingJobs.put(jobId, item);
        sr.background = true;
        sr.clientItem = clientItemId + "_s";

        // The provider for the limit check comes from the request, or from the cached record when
        // the request has none; both may be null.
        WeatherCacheRecord record = WeatherManager.geti().getCache().getRecord(sr, false);
        String providerIdLocal = sr.getProviderId();
        if (providerIdLocal == null && record != null) {
            providerIdLocal = record.getProviderId();
        }
        String providerId = providerIdLocal;
        RemoteConfigController remoteConfig = YoHost.getInstance().getRemoteConfigController();

        // A delay applies only when all three hold: the provider is limited, the host's background
        // limit is active, and the screen is off; the delay in milliseconds comes from remote
        // config.
        if (remoteConfig.isLimitedProvider(providerId)) {
            if (YoHost.getInstance().isBackgroundLimitActive()) {
                boolean isScreenOff = !DeviceUtils.isScreenOn(this.getApplicationContext());
                DebugLog.logInfo("WeatherJobService.isScreenOff=" + isScreenOff);
                if (isScreenOff) {
                    sr.downloadDelay = remoteConfig.getLong("limit_background_weather_delay_ms");
                    DebugLog.logInfo("WeatherJobService.downloadDelay=" + sr.downloadDelay + ", clientItem=" + clientItemId);
                }
            }
        }
        item.task = new WeatherLoadTask(sr);
        item.task.setName(item.task.getName() + ", from WeatherJobService");
        item.task.onFinishSignal.add(new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) event).getTask();
                task.getError();
                task.onFinishSignal.remove(this);
                // A cancelled task was stopped by onStopJob, which already removed the entry.
                if (task.isCancelled()) {
                    return;
                }

                // Reschedule only when the load failed; success simply ends the job.
                boolean needReschedule = task.getError() != null;
                finishJob(jobId, needReschedule);
            }
        });
        item.task.start();
    }

    /**
     * Completes the job once the host's work is done; a missing entry, for example after
     * onStopJob, logs an assertion with the log buffer and returns.
     */
    private void finishJob(final int jobId, final boolean needReschedule) {
        WeatherJobItem item = pendingJobs.remove(jobId);
        if (item == null) {
            DebugLog.analyticsAssertLabeled("Jobs.WeatherJobService.rsJobFinished, JobItem not found", "jobId=" + jobId +
                    ", log...\n" + DebugLog.getLogBuffer());
            return;
        }
        final WeatherJobItem itemFinal = item;
        YoHost.getInstance().whenWorkFinished(() -> {
            jobFinished(itemFinal.params, needReschedule);
            return null;
        });
    }

    /**
     * Holds the scheduler parameters for jobFinished and the load task that onStopJob cancels.
     */
    private static class WeatherJobItem {
        public JobParameters params;
        public WeatherLoadTask task;
    }

}
