/*
 * Fetches location info for one device location in the foreground and retries after errors until
 * it succeeds or is cancelled. download refuses a call while work is pending and skips a location
 * within 100 m of the last success from under 10 minutes ago. Otherwise it stores the location,
 * listens for connectivity and session changes, and starts a task. The finish listener sends
 * errors to the AutoRepeater, which later reruns startTask, and sends successes to the geo
 * location monitor, recording position, time and id before dropping the listeners. Regained
 * network or an active session starts a waiting retry early.
 */
package yo.host.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.core.AutoRepeater;
import app.core.DebugLog;

import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class ForegroundLocationInfoDownloader extends LocationInfoDownloader {
    /**
     * Schedules retries of restartDownloadRunnable; reset clears a waiting retry, and isRetrying
     * counts toward isPending.
     */
    private AutoRepeater downloadController;
    public boolean active = true;
    private Context context;
    /**
     * Task in flight, or null; startTask sets it, and the finish listener, cancel and destroy
     * clear it.
     */
    private LocationInfoDownloadTask currentTask = null;
    private long lastDownloadTime;
    /**
     * Request coordinates, time and id of the last successful download, read by the closeness
     * check in download; the coordinates stay NaN until the first success, which turns the check
     * off.
     */
    private float lastLatitude = Float.NaN;
    private String lastLocationId;
    private float lastLongitude = Float.NaN;
    private Location location;
    /**
     * Last connectivity state seen, so only changes trigger work; it starts false, so the first
     * connected broadcast counts as a change.
     */
    private boolean networkConnected = false;
    /**
     * True while the receiver and session listener are registered, so stopListening unregisters
     * only what download added.
     */
    private boolean downloadStarted;
    private final Runnable restartDownloadRunnable = () -> startTask(false);

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                onConnectivityChanged(context);
            }
        }
    };

    private Listener<Event> loadFinishListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // Takes the task from currentTask rather than from the event and clears the field
            // before dispatching, so isPending no longer counts this task when the handlers run.
            LocationInfoDownloadTask finishedTask = (LocationInfoDownloadTask) currentTask;
            currentTask = null;
            finishedTask.onFinishSignal.remove(this);
            if (GoogleGeoLocationMonitor.debug) {
                DebugLog.logInfo("onLocationInfoLoadFinish(), success=" + finishedTask.isSuccess() + ", error=" + finishedTask.getError() + ", cancelled=" + finishedTask.isCancelled());
                if (finishedTask.isCancelled()) {
                    DebugLog.logInfo("cancelled stack...\n" + Log2.getStackTrace());
                }
            }
            // A cancelled task ends without a retry and without a result.
            if (!finishedTask.isCancelled()) {
                if (finishedTask.getError() != null) {
                    onLoadError(finishedTask);
                } else {
                    onLoadSuccess(finishedTask);
                }
            }
        }
    };
    private final Listener<Event> stateListener = (Listener<Event>) e -> {
        // An active session starts a waiting retry at once; an inactive one pauses only when the
        // public active flag is false.
        if (YoHost.getInstance().getSessionManager().isActive()) {
            resumeTask();
        } else {
            pauseTask();
        }
    };

    public ForegroundLocationInfoDownloader(Context context) {
        this.context = context;
        downloadController = new AutoRepeater(restartDownloadRunnable);
        downloadController.name = "ForegroundLocationInfoDownloader";
    }

    /**
     * Always resets the retry timer, but unregisters the receiver and session listener only if
     * download registered them, since unregistering a receiver that is not registered throws.
     */
    private void stopListening() {
        downloadController.reset();
        if (downloadStarted) {
            this.context.unregisterReceiver(this.connectivityReceiver);
            YoHost.getInstance().getSessionManager().onChange.remove(stateListener);
        }
        downloadStarted = false;
    }

    private void pauseTask() {
        if (!this.active) {
            if (currentTask != null) {
                currentTask.cancel();
            }
            downloadController.setActive(false);
        }
    }

    /**
     * A retry that an error scheduled is replaced by an immediate attempt with autoLocation true.
     */
    private void resumeTask() {
        downloadController.setActive(true);
        if (downloadController.isRetrying()) {
            downloadController.reset();
            startTask(true);
        }
    }

    /**
     * The instance can't be used afterwards: downloadController is null, so any later call that
     * reaches it throws NullPointerException.
     */
    public void destroy() {
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        stopListening();
        downloadController.stop();
        downloadController = null;
    }

    @Override
    public Location getLocation() {
        return this.location;
    }

    @Override
    public boolean isPending() {
        return this.currentTask != null || this.downloadController.isRetrying();
    }

    /**
     * Builds a server request from the location's coordinates, or from the monitor's fixed
     * coordinates when that debug flag is set, narrowing both to float.
     */
    private LocationInfoDownloadTask createTask(Location requestLocation, boolean autoLocation) {
        double lat = requestLocation.getLatitude();
        double lon = requestLocation.getLongitude();
        if (GoogleGeoLocationMonitor.useFixedCoordinates) {
            lat = GoogleGeoLocationMonitor.fixedLatitude;
            lon = GoogleGeoLocationMonitor.fixedLongitude;
        }
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        request.setCoordinates((float) lat, (float) lon);
        request.clientItem = "foregroundDownloader";
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, locationManager);
        task.manual = autoLocation;
        task.setName("LocationInfoDownloadTask from ForegroundLocationInfoDownloader");
        return task;
    }

    @Override
    public void download(Location androidLocation, boolean autoLocation) {
        if (androidLocation == null) {
            throw new IllegalStateException("androidLocation is null");
        }
        DebugLog.logInfo("ForegroundLocationInfoDownloader.download()");
        // Reactivating and resetting the controller first means a retry left from an earlier
        // download no longer counts as pending; a running task still makes the call throw.
        downloadController.setActive(true);
        downloadController.reset();
        if (isPending()) {
            throw new IllegalStateException("ForegroundLocationInfoDownloader is pending");
        }
        long now = DateUtil.now();
        // A new download soon after and close to the last successful one is reported and cancelled
        if (!Float.isNaN(this.lastLatitude) && !Float.isNaN(this.lastLongitude) && now < this.lastDownloadTime + 600000 && !Double.isNaN(androidLocation.getLatitude()) && !Double.isNaN(androidLocation.getLongitude())) {
            // Example: a success ten seconds ago and a new location about 50 m away give hd 50 <
            // 100, so the call reports and ends through cancel without downloading; at 150 m, or
            // once 600000 ms have passed, it goes on.
            double hd = CoreUtils.haversineDistance(this.lastLatitude, this.lastLongitude, androidLocation.getLatitude(), androidLocation.getLongitude());
            if (hd < 100.0d) {
                ErrorLogger.putValue("gmt", DateUtil.toDisplayString(DateUtil.now()));
                ErrorLogger.putValue("distanceMeters", hd);
                ErrorLogger.putValue("myLastLocationId", this.lastLocationId);
                ErrorLogger.putValue("myLastLatitude", this.lastLatitude);
                ErrorLogger.putValue("myLastLongitude", this.lastLongitude);
                ErrorLogger.putValue("androidLocation.getLatitude()", androidLocation.getLatitude());
                ErrorLogger.putValue("androidLocation.getLongitude()", androidLocation.getLongitude());
                ErrorLogger.report(new IllegalStateException("ForegroundLocationInfoDownloader. The distance is too short after successfull location download, download task cancelled"));
                cancel();
                return;
            }
        }
        // Listeners are registered only after the checks pass, in step with downloadStarted, which
        // stopListening relies on.
        downloadStarted = true;
        this.location = androidLocation;
        this.context.registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        YoHost.getInstance().getSessionManager().onChange.add((Listener) stateListener);
        startTask(autoLocation);
    }

    private void onLoadSuccess(LocationInfoDownloadTask task) {
        // Clears any waiting retry before handing the result to the monitor; stopListening then
        // leaves the downloader idle until the next download.
        downloadController.reset();
        ((GoogleGeoLocationMonitor) YoHost.getInstance().getModel().getLocationManager().getGeoLocationMonitor()).locationInfoKnown(task.getRequest().getLatitude(), task.getRequest().getLongitude(), task.getInfo());
        this.lastLatitude = task.getRequest().getLatitude();
        this.lastLongitude = task.getRequest().getLongitude();
        this.lastDownloadTime = DateUtil.now();
        this.lastLocationId = task.getInfo().getId();
        stopListening();
    }

    private void onLoadError(LocationInfoDownloadTask task) {
        // An error keeps the listeners registered and has the controller run startTask(false)
        // later.
        downloadController.scheduleNextRetry();
    }

    @Override
    public void cancel() {
        DebugLog.logInfo("ForegroundLocationInfoDownloader.cancel()");
        if (currentTask != null) {
            currentTask.cancel();
            currentTask = null;
        }
        stopListening();
    }

    /**
     * Only a change to connected while no task runs starts a new attempt; a retry already
     * scheduled stays scheduled.
     */
    private void onConnectivityChanged(Context context) {
        NetworkInfo activeNetwork = ((ConnectivityManager) context.getSystemService("connectivity")).getActiveNetworkInfo();
        boolean networkConnected = activeNetwork != null && activeNetwork.isConnected();
        if (this.networkConnected != networkConnected) {
            this.networkConnected = networkConnected;
            if (GoogleGeoLocationMonitor.debug) {
                DebugLog.logInfo("onConnectivityAction(), networkConnected=" + networkConnected);
            }
            if (!networkConnected || currentTask != null) {
                return;
            }
            startTask(true);
        }
    }

    private void startTask(boolean autoLocation) {
        if (this.currentTask != null) {
            this.currentTask.cancel();
        }
        // Needs the location stored by download; calling this before any download would fail on a
        // null location.
        this.currentTask = createTask(this.location, autoLocation);
        this.currentTask.onFinishSignal.add(this.loadFinishListener);
        if (GoogleGeoLocationMonitor.debug) {
            DebugLog.logInfo("ForegroundLocationInfoDownloader, start LocationInfo load for lat=" + this.location.getLatitude() + ", lon=" + this.location.getLongitude());
        }
        this.currentTask.start();
    }
}
