/*
 * Runs one request for the device's location info as a task. The result comes either from the
 * monitor's last known info or from registering with the monitor and waiting for onLocationResult.
 * A one-shot timer fails the task with a timeout error if no result arrives in time. When the task
 * finishes, the timer and the monitor registration are removed, except on the cache path where
 * neither was set up.
 */
package yo.host.geolocation;

import android.location.Location;
import android.os.Handler;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;

import yo.lib.model.location.LocationInfo;

public class GeoLocationRequestTask extends Task2 {
    public LocationInfo locationInfo;
    private GoogleGeoLocationMonitor monitor;
    private boolean fromCache;
    private boolean delayedStart;
    private Timer timeoutTimer;
    private Listener<Event> timeoutListener = (Listener<Event>) (e) -> {
        if (GoogleGeoLocationMonitor.debug) {
            DebugLog.logInfo("GeoLocationMonitor.onTimeOut()");
        }
        errorFinish(new RsError("Error", "timeout"));
    };
    /**
     * Default wait of 5 seconds before the timeout listener ends the task with an error.
     */
    public long timeoutMillis = 5000;
    public boolean useCache = false;

    public GeoLocationRequestTask(GoogleGeoLocationMonitor monitor) {
        this.monitor = monitor;
        setName("GeoLocationRequestTask()");
    }

    /**
     * With useCache set and a last info available, the task finishes at once and never builds the
     * timer or registers with the monitor.
     */
    private void startRequest() {
        if (this.useCache) {
            if (this.monitor.getLastLocationInfo() != null) {
                this.locationInfo = this.monitor.getLastLocationInfo();
                this.fromCache = true;
                done();
                return;
            }
        }
        this.timeoutTimer = new Timer(this.timeoutMillis, 1);
        this.timeoutTimer.getTickSignal().add(this.timeoutListener);
        this.timeoutTimer.start();
        this.monitor.addLocationRequestTask(this);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        if (!this.fromCache) {
            if (this.timeoutTimer != null) {
                this.timeoutTimer.getTickSignal().remove(this.timeoutListener);
                this.timeoutTimer.stop();
                this.timeoutTimer = null;
            }
            this.monitor.removeLocationRequestTask(this);
        }
    }

    @Override
    protected void doStart() {
        // Start has to happen on the main thread, where the monitor and the timer are used.
        SystemContext.getInstance().mainThreadDispatcher.assertThread();
        if (GoogleGeoLocationMonitor.debug) {
            DebugLog.logInfo("LocationRequestTask.doStart()");
        }
        if (this.delayedStart) {
            new Handler().postDelayed(() -> startRequest(), 5000);
        } else {
            startRequest();
        }
    }

    /**
     * Called with the outcome for this task: a non-null error ends it and leaves locationInfo
     * unset; otherwise the info is stored before done().
     */
    public void onLocationResult(Location location, LocationInfo locationInfo, RsError error) {
        if (error != null) {
            errorFinish(error);
            return;
        }
        this.locationInfo = locationInfo;
        done();
    }

    /**
     * Whether the request may lead to the user being asked for the location permission.
     */
    public boolean allowPermissionRequest = false;
}
