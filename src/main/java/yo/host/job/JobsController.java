/*
 * Keeps Android JobScheduler jobs in line with what the host currently needs: periodic weather
 * downloads, plus one-off location-info and geo-location-info downloads. updateJobs builds the
 * wanted set of weather jobs from the notification, wallpaper and widget state. It cancels pending
 * weather jobs that are no longer wanted and schedules the missing ones. Listeners registered in
 * startListening rerun that pass on each relevant change. The isEnabled flag, driven by remote
 * config, turns the whole controller off. Job id 1 is reserved for the geo-location download, and
 * other jobs take the next id not already pending.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.options.NotificationOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.repository.Options;
import yo.widget.WidgetInfo;

/**
 * Schedules weather and location info download jobs with the JobScheduler.
 */
@TargetApi(21)
public class JobsController {

    /**
     * Reruns the full job reconciliation when the ongoing notification is switched on or off.
     */
    private Listener ongoingNotificationListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugLog.logInfo("onOngoingNotificationSwitch(), b=" + YoHost.getInstance().isOngoingNotificationActive());
            updateJobs();
        }
    };

    /**
     * Reruns the reconciliation when the wallpaper install state changes.
     */
    private Listener wallpaperInstalledListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugLog.logInfo("onWallpaperInstalledSwitch(), b=" + YoHost.getInstance().isWallpaperInstalled());
            updateJobs();
        }
    };

    /**
     * Reruns the reconciliation when the widget list changes, since each widget may need its own
     * current and forecast jobs.
     */
    private Listener widgetInfosListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugLog.logInfo("onWidgetInfosChange()");
            updateJobs();
        }
    };

    /**
     * Recomputes isEnabled from remote config before reconciling, so a disabled controller cancels
     * its pending jobs right away.
     */
    private Listener backgroundDownloadListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            RemoteConfigController config = YoHost.getInstance().getAppSettings();
            // Disables only when aggressive background download is allowed and the remote flag is
            // true; for example, forbidden=false and flag=true gives doDisable=true and
            // isEnabled=false.
            boolean doDisable = !config.isAggressiveBackgroundDownloadForbidden() && config.getConfigBoolean("disable_job_controller_if_aggressive_background_download_allowed");
            isEnabled = !doDisable;
            updateJobs();
        }
    };

    /**
     * Any options change may toggle the forecast setting, so the jobs are recomputed.
     */
    private Listener optionsChangeListener = new Listener<Event>() {
        @Override public void onEvent(Event event) {
            updateJobs();
        }
    };

    /**
     * Checked by updateJobs and both download methods; when false, nothing new is scheduled.
     */
    private boolean isEnabled = true;
    /**
     * Static, so it counts scheduleJob calls across all instances; it only appears in error
     * reports.
     */
    private static long jobCounter;
    /**
     * Both flags are reset and recomputed on every updateJobs run and exposed through the getters
     * below.
     */
    private boolean ongoingEnabled = false;
    private boolean forecastEnabled = false;
    /**
     * 900000 ms is 15 minutes; scheduleOngoingWeatherUpdate overwrites it from remote config
     * before each scheduling.
     */
    private long updateIntervalMillis = 900000L;

    /**
     * Computes the wanted weather jobs as a map keyed "locationId/requestId" and diffs it against
     * the pending jobs, scheduling only the keys that are not yet pending.
     */
    private void updateJobs() {
        List<JobInfo> pendingJobs = getPendingJobs();
        // When disabled, every pending job returned for this app is cancelled, including geo and
        // location-info downloads, not just weather jobs.
        if (!isEnabled) {
            if (pendingJobs != null && pendingJobs.size() != 0) {
                for (JobInfo jobInfo : pendingJobs) {
                    int jobId = jobInfo.getId();
                    getJobScheduler().cancel(jobId);
                }
            }
            return;
        }
        HostConfig model = YoHost.getInstance().getModel();
        HashMap<String, JobSpec> map = new HashMap<>();

        boolean ongoingNotification = YoHost.getInstance().isOngoingNotificationActive();
        boolean installWallpaper = YoHost.getInstance().isWallpaperInstalled();
        // Notification is assigned last, so it wins when both notification and wallpaper are
        // active.
        String clientItem = null;
        if (installWallpaper) {
            clientItem = "wallpaper";
        }
        if (ongoingNotification) {
            clientItem = "notification";
        }
        ongoingEnabled = false;
        forecastEnabled = false;

        // Used as the search start, so the first weather job gets an id above 1 whenever the
        // pending list is available.
        int freeJobId = 1;
        if (ongoingNotification || installWallpaper) {
            ongoingEnabled = true;
            // The home current job and, if enabled, the home forecast job carry the notification
            // or wallpaper client item.
            JobSpec homeJobSpec = new JobSpec("#home", "current", clientItem);
            map.put(homeJobSpec.getKey(), homeJobSpec);
            if (NotificationOptions.isEnableForecast()) {
                forecastEnabled = true;
                JobSpec forecastJobSpec = new JobSpec("#home", "forecast", clientItem);
                map.put(forecastJobSpec.getKey(), forecastJobSpec);
            }
        }

        List<WidgetInfo> widgetInfos = model.getWidgets().getAll();
        for(int i = 0, size = widgetInfos.size(); i < size; i++) {
            WidgetInfo info = widgetInfos.get(i);
            // A widget on the home location also marks the ongoing state, even without
            // notification or wallpaper.
            boolean isHomeLocation = "#home".equals(info.locationId);
            if (isHomeLocation) {
                ongoingEnabled = true;
            }
            String locationId = LocationUtil.normalizeId(info.locationId);
            String requestId = "current";
            String key = locationId + "/" + requestId;
            // An existing spec is kept, so a home job already added for the notification keeps its
            // client item instead of becoming "widget"; duplicates across widgets collapse to one
            // entry.
            JobSpec currentJobSpec = map.get(key);
            if (currentJobSpec == null) {
                currentJobSpec = new JobSpec(locationId, "current", "widget");
            }
            map.put(key, currentJobSpec);
            // Only providers 3 and 6 add a forecast job; other widgets stop after the current job.
            boolean needForecastJob = info.providerId == 3 || info.providerId == 6;
            if (!needForecastJob) {
                continue;
            }
            if (isHomeLocation) {
                forecastEnabled = true;
            }
            requestId = "forecast";
            key = locationId + "/" + requestId;
            JobSpec forecastJobSpec = map.get(key);
            if (forecastJobSpec == null) {
                forecastJobSpec = new JobSpec(locationId, requestId, "widget");
            }
            map.put(key, forecastJobSpec);
        }

        // Reconciliation only considers periodic jobs of WeatherJobService; other services' jobs
        // are left untouched here.
        if (pendingJobs != null) {
            for (JobInfo info : pendingJobs) {
                boolean match = WeatherJobService.class.getName().equals(info.getService().getClassName())
                                && info.isPeriodic();
                if (!match) continue;

                int jobId = info.getId();
                PersistableBundle extras = info.getExtras();
                String locationId = extras.getString("locationId");
                String requestId = extras.getString("requestId");
                // Rebuilds the same key format as JobSpec.getKey, so a pending job matches a
                // wanted spec when both extras match.
                String key = locationId + "/" + requestId;
                // Matched keys leave the map so they are not scheduled again. For example, a
                // pending "X/forecast" whose widget no longer needs a forecast is missing from the
                // map and gets cancelled.
                if (map.containsKey(key)) {
                    map.remove(key);
                }
                else {
                    // stale job
                    getJobScheduler().cancel(jobId);
                }
            }
        }

        // Each remaining spec gets the next id above the previous one that is not in the pending
        // snapshot, so ids given out in this loop do not collide with each other.
        for (Map.Entry<String, JobSpec> entry: map.entrySet()) {
            JobSpec spec = entry.getValue();
            freeJobId = nextFreeJobId(freeJobId, pendingJobs);
            scheduleOngoingWeatherUpdate(freeJobId, spec.locationId, spec.requestId, spec.clientItem);
        }
    }

    /**
     * Id 1 is the fixed id used by downloadGeoLocationInfo.
     */
    public boolean hasPendingGeoJob() {
        return getPendingJob(1) != null;
    }

    public JobsController() {
    }

    /**
     * Requires the host model to be loaded, because updateJobs reads widgets and settings from it;
     * each call is logged with its stack for analytics.
     */
    public void rescheduleJobs() {
        if (!YoHost.getInstance().isLoadFinished()) throw new IllegalStateException("HostModel is not loaded yet");

        DebugLog.analyticsAssertLabeled("Jobs.rescheduleJobs()", Log2.getCurrentStack());

        updateJobs();
    }

    /**
     * Reconciles once before subscribing, so the jobs match the current state even if no change
     * event ever fires.
     */
    public void startListening() {
        updateJobs();
        HostConfig hostModel = YoHost.getInstance().getModel();

        YoHost.getInstance().onOngoingNotificationChange.add(ongoingNotificationListener);
        YoHost.getInstance().onWallpaperInstalledChange.add(wallpaperInstalledListener);
        hostModel.getWidgets().onChangeSignal.add(widgetInfosListener);
        YoHost.getInstance().getAppSettings().onChange.add(backgroundDownloadListener);
        Options.getRead().onChange.add(optionsChangeListener);
    }

    /**
     * Reflects the last updateJobs run and is false until the first run.
     */
    public boolean isOngoingEnabled() {
        return ongoingEnabled;
    }

    public boolean isForecastEnabled() {
        return forecastEnabled;
    }

    /**
     * Throws on a null location id. Returns quietly without scheduling when the resolved id has no
     * entry in the location info collection.
     */
    private void scheduleOngoingWeatherUpdate(int jobId, String locationId, String requestId, String clientItem) {
        if (locationId == null) {
            String errorMessage = "locationId is null";
            throw new RuntimeException(errorMessage);
        }

        // The config value is in minutes; for example, 30 gives 1800000 ms as the period.
        updateIntervalMillis = YoHost.getInstance().getAppSettings().getConfigLong("job_controller_update_interval_minutes") * 60000L;

        String resolvedId = YoHost.getInstance().getModel().getLocationManager().resolveId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        if (info == null) {
            return;
        }
        info.formatTitleWithSubtitle();
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(SystemContext.getInstance().getContext().getPackageName(), WeatherJobService.class.getName()));
        // Persisted jobs survive a reboot; the scheduler requires the RECEIVE_BOOT_COMPLETED
        // permission for that, which scheduleJob handles.
        builder.setPersisted(true);
        builder.setPeriodic(updateIntervalMillis);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle extras = new PersistableBundle();
        // These extras are what updateJobs reads back to match pending jobs to wanted specs.
        extras.putString("locationId", locationId);
        extras.putString("requestId", requestId);
        extras.putString("clientItem", clientItem);
        builder.setExtras(extras);
        String contextString = "scheduleOngoingWeatherUpdate(), locationId=" + locationId + ", requestId=" + requestId
                + ", clientItem=" + clientItem
                + ", host.packageName=" + YoHost.getInstance().getContext().getPackageName();
        scheduleJob(jobId, builder, contextString);
    }

    /**
     * On API 24 and above the scheduler is asked directly by id, and the list only serves as a
     * non-null gate. On older versions the list is scanned. An IllegalArgumentException from the
     * scheduler is reported and treated as not pending.
     */
    public JobInfo findPendingJob(int jobId, List<JobInfo> allPendingJobs) {
        if (allPendingJobs == null) {
            return null;
        }
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            try {
                return getJobScheduler().getPendingJob(jobId);
            } catch (IllegalArgumentException e) {
                ErrorLogger.setInt("jobId", jobId);
                ErrorLogger.report(e);
            }
            return null;
        }
        for (JobInfo info: allPendingJobs) {
            if (info.getId() == jobId) return info;
        }
        return null;
    }

    /**
     * Returns null instead of throwing when the scheduler fails. Callers read null as "pending
     * jobs unknown" and skip the checks that need the list.
     */
    private List<JobInfo> getPendingJobs() {
        try {
            return getJobScheduler().getAllPendingJobs();
        }
        catch(NullPointerException npe) {
            DebugLog.analyticsAssertLabeled("JobsController.getAllPendingJobs(), NullPointerException, findPendingJob() skipped",
                    ", ourJobCounter=" + jobCounter + ", stack...\n" + Log2.getCurrentStack() + ", caused by...\n"
                    + Log2.getStackTrace(npe) + "\nlog...\n" + DebugLog.getLogText());
            return null;
        }
        catch(IllegalArgumentException ilae) {
            DebugLog.analyticsAssertLabeled("JobsController.getAllPendingJobs(), IllegalArgumentException, validateWeatherJobs() skipped",
                    ", ourJobCounter=" + jobCounter + ", stack...\n" + Log2.getCurrentStack() + ", caused by...\n"
                    + Log2.getStackTrace(ilae) + "\nlog...\n" + DebugLog.getLogText());
            return null;
        }
    }

    public JobScheduler getJobScheduler() {
        return (JobScheduler) YoHost.getInstance().getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * download location info for the given resolved location id
     * @param resolvedId resolved location id
     * @param clientItem client item passed to the job
     */
    public void downloadLocationInfo(String resolvedId, String clientItem) {
        // Schedules a one-off download for a resolved location, skipping it when a
        // DownloadLocationInfoJobService job for the same resolvedId is already pending.
        DebugLog.logInfo("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", myIsEnabled=" + isEnabled);

        if (!isEnabled) return;

        List<JobInfo> allPendingJobs = getPendingJobs();
        if (allPendingJobs != null) {
            for (JobInfo info : allPendingJobs) {
                if (!DownloadLocationInfoJobService.class.getName().equals(info.getService().getClassName())) continue;
                String pendingRequestId = info.getExtras().getString("resolvedId");
                if (CoreUtils.areEqual(pendingRequestId, resolvedId)) {
                    DebugLog.logInfo("downloadLocationInfo() skipped because thre request is already pending, resolvedId=" + resolvedId);
                    return;
                }
            }
        }

        // The search starts above 2. For example, with ids 1 and 3 pending it checks 3 (taken) and
        // returns 4.
        int jobId = findFreeJobId(2);
        DebugLog.logInfo("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", jobId=" + jobId);

        // The id was just found free, so this cancel only fires if a job took that id after the
        // snapshot.
        if (getPendingJob(jobId) != null) {
            getJobScheduler().cancel(jobId);
            DebugLog.logInfo("JobsController, Pending downloadLocationInfo job cancelled due to new request");
        }

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(YoHost.getInstance().getContext().getPackageName(), DownloadLocationInfoJobService.class.getName()));
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("resolvedId", resolvedId);
        extras.putString("clientItem", clientItem);
        builder.setExtras(extras);
        final String contextString = "downloadLocationInfo(), resolvedId=" + resolvedId + ", host.packageName=" + YoHost.getInstance().getContext().getPackageName();
        scheduleJob(jobId, builder, contextString);
    }

    /**
     * Always uses id 1, so a new geo request replaces any pending one instead of queueing beside
     * it.
     */
    public void downloadGeoLocationInfo(double latitude, double longitude, String clientItem) {
        if (!isEnabled) return;

        int jobId = 1;
        JobInfo pendingJob = getPendingJob(jobId);
        if (pendingJob != null) {
            getJobScheduler().cancel(jobId);
            DebugLog.logInfo("JobsController, Pending geo-location-info-download job cancelled due to new request, lat=" + latitude + ", lon=" + longitude);
        }
        DebugLog.logInfo("JobsController.downloadGeoLocationInfo()" + latitude + ", " + longitude + ", jobId=" + jobId);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(YoHost.getInstance().getContext().getPackageName(), DownloadGeoLocationInfoJobService.class.getName()));
        builder.setPersisted(true);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle extras = new PersistableBundle();
        extras.putDouble("latitude", latitude);
        extras.putDouble("longitude", longitude);
        extras.putString("clientItem", clientItem);
        builder.setExtras(extras);
        final String contextString = "downloadGeoLocationInfo(), latitude=" + latitude + ", longitude=" + longitude + ", host.packageName=" + YoHost.getInstance().getContext().getPackageName();
        scheduleJob(jobId, builder, contextString);
    }

    /**
     * Cancels only the fixed geo job id; it does nothing when no such job is pending.
     */
    public void cancelGeoLocationJob() {
        JobInfo pendingJob = getPendingJob(1);
        if (pendingJob != null) {
            getJobScheduler().cancel(1);
            DebugLog.logInfo("Pending geo-location-info-download job cancelled");
        }
    }

    /**
     * Each method from here through scheduleLocationInfoUpdate only delegates to the matching
     * method above.
     */
    public void startLocationInfoDownload(double latitude, double longitude, String clientItem) {
        downloadGeoLocationInfo(latitude, longitude, clientItem);
    }

    public boolean isLocationInfoDownloadPending() {
        return hasPendingGeoJob();
    }

    public void cancelLocationInfoDownload() {
        cancelGeoLocationJob();
    }

    public void scheduleLocationInfoUpdate(String locationId, String clientItem) {
        downloadLocationInfo(locationId, clientItem);
    }

    /**
     * Returns next free job id.
     *
     * @param jobId job id to begin search from
     * @return  next free job id which is > jobId, or jobId itself when allPendingJobs is null
     * @throws RuntimeException when no free id is found within 1000 tries
     */
    public int nextFreeJobId(int jobId, List<JobInfo> allPendingJobs) {
        // Without a pending list, the start id itself is returned unchecked. Otherwise the result
        // is always greater than the start: from 1 with 2 and 3 pending, it returns 4.
        if (allPendingJobs == null) {
            return jobId;
        }
        int n = 1000;
        for (int i = 0; i < n; i++) {
            jobId++;
            JobInfo info = findPendingJob(jobId, allPendingJobs);
            if (info == null) {
                return jobId;
            }
        }
        throw new RuntimeException("Too many jobs tried, n=" + n);
    }

    /**
     * Takes a fresh pending-job snapshot straight from the scheduler, not through getPendingJobs.
     */
    private int findFreeJobId(int currentFreeJobId) {
        List<JobInfo> allPendingJobs = getJobScheduler().getAllPendingJobs();
        return nextFreeJobId(currentFreeJobId, allPendingJobs);
    }


    /**
     * Returns null both when the job is not pending and when the pending list could not be read.
     */
    public JobInfo getPendingJob(int jobId) {
        List<JobInfo> allPendingJobs = getPendingJobs();
        if (allPendingJobs == null) return null;
        return findPendingJob(jobId, allPendingJobs);
    }

    /**
     * Returns the scheduler's result code, where JobScheduler reports 1 for success and 0 for
     * failure. The initial 1 keeps a caught exception from also triggering the failure report
     * below.
     */
    private int scheduleJob(int jobId, JobInfo.Builder builder, String contextString) {
        jobCounter++;
        int errorCode = 1;

        // Snapshot taken before scheduling, so the error report can show whether the id was
        // already in use.
        JobInfo pendingJobBefore = getPendingJob(jobId);
        try {
            errorCode = getJobScheduler().schedule(builder.build());
        }
        catch(IllegalArgumentException iae) {
            String errorMessage = iae.getMessage();
            // A missing boot-completed permission for a persisted job is ignored and counted as
            // success without reporting.
            if (errorMessage.contains("RECEIVE_BOOT_COMPLETED")) {
                return 1;
            }
            ErrorLogger.setString("message", "JobsController.scheduleJob(), IllegalArgumentException");
            ErrorLogger.setString("jobId", "" + jobId);
            ErrorLogger.setString("contextString", contextString);
            ErrorLogger.setString("ourJobCounter", "" + jobCounter);
            ErrorLogger.report(iae);
        }
        catch(IllegalStateException ise) {
            ErrorLogger.setString("message", "JobsController.scheduleJob(), IllegalStateException");
            ErrorLogger.setString("jobId", "" + jobId);
            ErrorLogger.setString("contextString", contextString);
            ErrorLogger.setString("ourJobCounter", "" + jobCounter);
            ErrorLogger.report(ise);
        }
        String deviceName = Build.MODEL;

        // A non-positive result is reported with the pending jobs, the builder and the before and
        // after lookups, except on the two device models listed.
        if (errorCode <= 0) {
            if ("ZUK Z2121".equals(deviceName) || "Z6".equals(deviceName)) {
                // these devices are not reported
            } else {
                JobInfo jobFound = getPendingJob(jobId);
                ErrorLogger.setString("deviceName", deviceName);
                ErrorLogger.setString("allPendingJobs", "" + getPendingJobs());
                ErrorLogger.setString("errorCode", "" + errorCode);
                ErrorLogger.setString("jobId", "" + jobId);
                ErrorLogger.setString("builder", "" + builder);
                ErrorLogger.setString("ourJobCounter", "" + jobCounter);
                ErrorLogger.setString("contextString", contextString);
                ErrorLogger.setString("jobFound", jobFound != null ? jobFound.toString() : "null");
                ErrorLogger.setString("jobFoundBefore", pendingJobBefore != null ? pendingJobBefore.toString() : "null");
                ErrorLogger.setString("possibleCause", "Returned from schedule(JobInfo) when an invalid parameter was supplied.");
                ErrorLogger.report(new IllegalStateException("JobScheduler.schedule() error"));
            }
        }
        return errorCode;
    }

    /**
     * One wanted periodic weather job; getKey gives the same "locationId/requestId" form that
     * updateJobs builds from pending job extras.
     */
    private static class JobSpec{
        public String locationId;
        public String requestId;
        public String clientItem;

        public JobSpec(String locationId, String requestId, String clientItem) {
            this.locationId = locationId;
            this.requestId = requestId;
            this.clientItem = clientItem;
        }

        public String getKey() {
            return locationId + "/" + requestId;
        }
    }
}
