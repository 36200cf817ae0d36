/*
 * Base for location providers: subclasses supply one-shot requests and continuous platform
 * updates, while this class keeps the monitoring flag, a high-accuracy reference count and the
 * last known location. One-shot fixes come from requestLocation, whose finish callback feeds any
 * obtained location into updateLocation. Continuous fixes from subclasses go through the same
 * updateLocation, so lastLocation and the locationUpdates signal hold the newest fix from either
 * path. Errors go out on the errors signal through reportError. startMonitoring and stopMonitoring
 * must alternate, and high-accuracy requests and releases must be paired.
 */
package app.location;

import android.location.Location;

import app.events.Signal;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.core.RsError;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public abstract class LocationMonitor {
    public static boolean logUpdates = false;
    public static boolean logRequests = false;
    private final Signal<Location> locationUpdates = new Signal<>();
    private final Signal<RsError> errors = new Signal<>();
    private boolean monitoring;
    /**
     * Number of requestHighAccuracy calls not yet released; subclasses see it only through
     * hasHighAccuracyRequests.
     */
    private int highAccuracyCount;
    private Location lastLocation;

    static {
        new Companion(null);
    }

    public final LocationRequest2 requestLocation() {
        final LocationRequest2 request = this.createRequest();
        // Replaces whatever finish callback createRequest set; a request that finishes without a
        // location leaves lastLocation untouched and dispatches nothing.
        request.onFinishCallback = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                Location location = request.getLocation();
                if (location != null) {
                    LocationMonitor.this.updateLocation(location);
                }

            }
        };
        // Returned without being started here.
        return request;
    }

    /**
     * Cancels pending requests first; unlike stopMonitoring, it does not throw when monitoring is
     * already off.
     */
    public final void stop() {
        this.cancelRequests();
        if (this.monitoring) {
            this.stopMonitoring();
        }

    }

    public final Location getLastLocation2() {
        return this.lastLocation;
    }

    public final boolean isMonitoring() {
        return this.monitoring;
    }

    public final Signal<Location> getLocationUpdates() {
        return this.locationUpdates;
    }

    public final Signal<RsError> getErrors() {
        return this.errors;
    }

    protected final boolean hasHighAccuracyRequests() {
        return this.highAccuracyCount > 0;
    }

    protected abstract void updateAccuracy();

    protected abstract void startUpdates();

    protected abstract void stopUpdates();

    protected abstract LocationRequest2 createRequest();

    protected abstract void cancelRequests();

    /**
     * updateAccuracy runs only when the count drops to zero. For example, two requests then two
     * releases give counts 2, 1, 0, with one call on the last release; a release with nothing
     * outstanding throws.
     */
    public final void releaseHighAccuracy() {
        boolean hasRequests = this.highAccuracyCount != 0;
        if (!hasRequests) {
            String message = "myHighAccuracyRequestCount is 0".toString();
            throw new IllegalStateException(message);
        } else {
            --this.highAccuracyCount;
            if (this.highAccuracyCount == 0) {
                this.updateAccuracy();
            }

        }
    }

    /**
     * Only the step from 0 to 1 calls updateAccuracy, so repeated requests do not call it again.
     */
    public final void requestHighAccuracy() {
        ++this.highAccuracyCount;
        if (this.highAccuracyCount == 1) {
            this.updateAccuracy();
        }

    }

    /**
     * The flag is set before startUpdates, so subclasses already see isMonitoring as true while
     * starting; a second start without a stop throws.
     */
    public final void startMonitoring() {
        if (this.monitoring) {
            throw new IllegalStateException("already monitoring");
        } else {
            this.monitoring = true;
            this.startUpdates();
        }
    }

    /**
     * The flag is cleared before stopUpdates; calling this while not monitoring throws.
     */
    public final void stopMonitoring() {
        if (this.monitoring) {
            this.monitoring = false;
            this.stopUpdates();
        } else {
            throw new IllegalStateException("monitoring is already stopped");
        }
    }

    /**
     * Stores the fix before dispatching, so listeners that read getLastLocation2 get this same
     * location.
     */
    protected final void updateLocation(Location location) {
        this.lastLocation = location;
        this.locationUpdates.dispatch(location);
    }

    protected final void reportError(RsError error) {
        this.errors.dispatch(error);
    }

    public LocationMonitor() {
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
