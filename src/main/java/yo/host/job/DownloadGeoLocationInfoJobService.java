/*
 * Runs a background job that downloads location info for coordinates taken from the job extras,
 * then refreshes weather for the home location. onStartJob waits for the host to be ready before
 * startDownload builds a LocationInfoDownloadTask. On success the result goes to the geolocation
 * monitor and a TaskGroup of weather requests runs. finishJob reports to the scheduler once the
 * host's work is done. pendingJobs, keyed by job id, ties each running job to its parameters and
 * task so that onStopJob can cancel it and finishJob can complete it.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.HashMap;

import app.core.DebugLog;
import app.core.task.WeatherTask;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.TaskGroup;

import yo.host.YoHost;
import yo.host.geolocation.GoogleGeoLocationMonitor;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Handles background jobs that download location info for geo coordinates.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DownloadGeoLocationInfoJobService extends JobService {
    /**
     * An entry lives from startDownload until finishJob or onStopJob removes it; a later finishJob
     * for a removed id only logs an analytics assertion.
     */
    private HashMap<Integer, GeoJobItem> pendingJobs = new HashMap<>();

    public void startDownload(final JobParameters jobParameters) {
        final int jobId = jobParameters.getJobId();
        PersistableBundle extras = jobParameters.getExtras();
        // getDouble returns 0.0 when a key is absent, so only an explicit NaN fails the check
        // below.
        double lat = extras.getDouble("latitude");
        double lon = extras.getDouble("longitude");
        String clientItem = extras.getString("clientItem");
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            throw new RuntimeException("lat or lon is wrong, lat=" + lat + ", lon=" + lon);
        }

        // When the monitor is set to use fixed coordinates, they replace the job's values, after
        // the NaN check has run on the originals.
        if (GoogleGeoLocationMonitor.useFixedCoordinates) {
            lat = GoogleGeoLocationMonitor.fixedLatitude;
            lon = GoogleGeoLocationMonitor.fixedLongitude;
        }

        final GeoJobItem item = new GeoJobItem();
        item.params = jobParameters;
        pendingJobs.put(jobId, item);
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest sr = new ServerLocationInfoRequest(null);
        // The request takes floats, so the doubles lose precision here.
        sr.setCoordinates((float) lat, (float) lon);
        sr.isBackground = true;
        sr.clientItem = clientItem;
        // A missing clientItem is reported but does not stop the download.
        if (clientItem == null) {
            ErrorLogger.report(new IllegalStateException("clientItem missing"));
        }
        final LocationInfoDownloadTask downloadTask = new LocationInfoDownloadTask(sr, locationManager);
        item.task = downloadTask;
        downloadTask.setName(downloadTask.getName() + ", from DownloadGeoLocationInfoJobService");
        downloadTask.onFinishSignal.add(new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                DebugLog.logInfo("DownloadGeoLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + downloadTask.getRequest());
                if (downloadTask.getError() != null) {
                    DebugLog.logInfo("error=" + downloadTask.getError());
                }
                // The listener detaches itself so that it acts once for this task.
                downloadTask.onFinishSignal.remove(this);
                // In this class the only cancel call is in onStopJob, which has already removed
                // the entry and told the scheduler not to reschedule, so nothing more is done
                // here.
                if (downloadTask.isCancelled()) {
                    return;
                }
                // On failure no composite runs; the job is finished at once and rescheduled.
                if (downloadTask.isSuccess()) {
                    LocationInfo info = downloadTask.getInfo();
                    // The cast requires the location manager's monitor to be a
                    // GoogleGeoLocationMonitor; it receives the request's coordinates together
                    // with the downloaded info.
                    GoogleGeoLocationMonitor monitor = (GoogleGeoLocationMonitor) locationManager.getGeoLocationMonitor();
                    monitor.locationInfoKnown(downloadTask.getRequest().getLatitude(), downloadTask.getRequest().getLongitude(), info);

                    TaskGroup composite = new TaskGroup();
                    composite.setName("geojob.compositeTask.weather");
                    JobsController jobController = YoHost.getInstance().getJobController();
                    // Each enabled weather kind adds one WeatherTask from requestWeather; those
                    // tasks are completed by WeatherRecordCallback or WeatherLoadListener calling
                    // done().
                    if (jobController.isOngoingEnabled()) {
                        composite.add(requestWeather("current"));
                    }
                    if (jobController.isForecastEnabled()) {
                        composite.add(requestWeather("forecast"));
                    }
                    composite.onFinishCallback = task -> {
                        // on error location download reschedule job
                        boolean needReschedule = downloadTask.getError() != null;
                        finishJob(jobId, needReschedule);
                    };
                    composite.start();
                } else {
                    finishJob(jobId, true);
                }
            }
        });
        DebugLog.logInfo("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        downloadTask.start();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        DebugLog.logInfo("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobParameters.getJobId());

        YoHost.getInstance().whenReady(() -> startDownload(jobParameters));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        DebugLog.logInfo("DownloadGeoLocationInfoJobService.onStopJob(), jobId=" + jobParameters.getJobId());
        int jobId = jobParameters.getJobId();
        GeoJobItem item = pendingJobs.remove(jobId);
        if (item != null && item.task != null) {
            item.task.cancel();
        }
        return false;
    }

    /**
     * Returns an already started WeatherTask that stays open until WeatherRecordCallback, or the
     * WeatherLoadListener it installs, calls done() on it.
     */
    private WeatherTask requestWeather(final String requestId) {
        WeatherTask task = new WeatherTask();
        task.start();
        YoHost.getInstance().getModel().getLocationManager().findBestTransientWeatherRecord(
                false,
                requestId,
                new WeatherRecordCallback(this, requestId, task)
        );

        return task;
    }

    /**
     * Removes the entry first, so a second finish for the same id logs an assertion instead of
     * calling jobFinished again; jobFinished itself waits for the host's whenWorkFinished.
     */
    private void finishJob(final int jobId, final boolean needReschedule) {
        GeoJobItem item = pendingJobs.remove(jobId);
        if (item == null) {
            DebugLog.analyticsAssertLabeled("DownloadGeoLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }
        DebugLog.logInfo("DownloadGeoLocationInfoJobService, Waiting for Host to finish work");
        final GeoJobItem itemFinal = item;
        YoHost.getInstance().whenWorkFinished(() -> {
            DebugLog.logInfo("DownloadGeoLocationInfoJobService, Host.onWorkFinished(), needsReschedule=" + needReschedule);
            DownloadGeoLocationInfoJobService.this.jobFinished(itemFinal.params, needReschedule);
            return null;
        });
    }

    /**
     * Per-job record: the scheduler parameters needed for jobFinished and the download task that
     * onStopJob cancels.
     */
    private static class GeoJobItem {
        public JobParameters params;
        public LocationInfoDownloadTask task;
    }
}
