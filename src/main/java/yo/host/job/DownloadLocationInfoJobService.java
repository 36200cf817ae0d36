/*
 * Runs a background job that downloads location info for the location id stored in the job extras
 * under "resolvedId". onStartJob defers startDownload until the host is ready and returns true.
 * The download task's finish listener calls finishJob, which removes the pending entry and calls
 * jobFinished once the host's work is done, asking for a reschedule only on error. onStopJob
 * cancels the task and drops the entry, and a cancelled task returns from its listener before
 * reaching finishJob.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.HashMap;

import app.core.DebugLog;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Handles background requests to obtain a location by locationId.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DownloadLocationInfoJobService extends JobService {
    /**
     * Maps a job id to its parameters and task; the entry is added before the download starts, so
     * onStopJob can find it from then on.
     */
    private HashMap<Integer, LocationJobItem> pendingJobs = new HashMap<>();

    public void startDownload(JobParameters jobParameters) {
        final int jobId = jobParameters.getJobId();
        PersistableBundle extras = jobParameters.getExtras();
        String locationId = extras.getString("resolvedId");
        String clientItem = extras.getString("clientItem");
        final LocationJobItem item = new LocationJobItem();
        item.params = jobParameters;
        pendingJobs.put(jobId, item);
        // A missing clientItem is reported, but the download still starts.
        if (clientItem == null) {
            ErrorLogger.report(new IllegalStateException("clientItem missing"));
        }

        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        final ServerLocationInfoRequest sr = new ServerLocationInfoRequest(locationId);
        sr.isBackground = true;
        sr.clientItem = clientItem + "_s";
        final LocationInfoDownloadTask downloadTask = new LocationInfoDownloadTask(sr, locationManager);
        item.task = downloadTask;
        downloadTask.setName(downloadTask.getName() + ", from DownloadLocationInfoJobService");
        downloadTask.onFinishSignal.add(new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
                DebugLog.logInfo("DownloadLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + downloadTask.getRequest());
                if (downloadTask.getError() != null) {
                    DebugLog.logInfo("error=" + downloadTask.getError());
                }
                // Detached before any branch, so the listener acts once per task.
                downloadTask.onFinishSignal.remove(this);
                // A cancelled task was stopped by onStopJob, which already removed the entry;
                // finishJob here would only log a missing-item assertion.
                if (downloadTask.isCancelled()) {
                    return;
                }
                // reschedule downloadTask only on error
                boolean needReschedule = downloadTask.getError() != null;
                finishJob(jobId, needReschedule);
            }
        });
        DebugLog.logInfo("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        downloadTask.start();
    }


    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        DebugLog.logInfo("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobParameters.getJobId());
        YoHost.getInstance().whenReady(() -> startDownload(jobParameters));
        // True tells the scheduler the job continues after this returns; it stays active until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        DebugLog.logInfo("DownloadLocationInfoJobService.onStopJob(), jobId=" + jobParameters.getJobId());
        int jobId = jobParameters.getJobId();
        LocationJobItem item = pendingJobs.remove(jobId);
        if (item != null && item.task != null) {
            item.task.cancel();
        }
        return false;
    }

    /**
     * Removes the entry first, so a second finish for the same id logs an assertion instead of
     * calling jobFinished twice.
     */
    private void finishJob(int jobId, boolean needReschedule) {
        LocationJobItem item = pendingJobs.remove(jobId);
        if (item == null) {
            DebugLog.analyticsAssertLabeled("DownloadLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }
        DebugLog.logInfo("DownloadLocationInfoJobService, Waiting for Host to finish work");
        YoHost.getInstance().whenWorkFinished(() -> {
            DebugLog.logInfo("DownloadLocationInfoJobService, Host.onWorkFinished()");
            jobFinished(item.params, needReschedule);
            return null;
        });
    }

    private static class LocationJobItem {
        public JobParameters params;
        public LocationInfoDownloadTask task;
    }
}
