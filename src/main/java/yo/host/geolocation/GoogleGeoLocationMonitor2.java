/*
 * Supplies device locations to the LocationMonitor base class from the fused location provider of
 * Google Play services. Continuous updates are started and stopped through the base class hooks,
 * using a request whose interval, displacement and priority depend on debug flags and on whether
 * high-accuracy requests exist. updateAccuracy rebuilds that request by stopping and restarting
 * updates. Only the last location of each update batch goes to updateLocation, and any failure to
 * subscribe is reported as an error. One-off requests are answered from the provider's last known
 * location.
 */
package yo.host.geolocation;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;
import java.util.List;

import app.core.DebugLog;
import app.location.LocationMonitor;
import app.location.LocationRequest2;

import rs.lib.core.RsError;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;

/**
 * Geo location monitor backed by the fused location provider
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public final class GoogleGeoLocationMonitor2 extends LocationMonitor {
    private final Context context;
    private final FusedLocationProviderClient locationClient;
    /**
     * Guards against subscribing twice: startUpdates throws when it is set and stopUpdates3 throws
     * when it is clear, so callers such as stopUpdates and updateAccuracy check it first.
     */
    private boolean updatesRunning;
    /**
     * Task returned by the subscribe call; stopUpdates3 removes the callback only when it is
     * non-null.
     */
    private Task<Void> pendingTask;
    private final LocationCallback locationCallback;
    private final OnFailureListener failureListener;

    public GoogleGeoLocationMonitor2(Context myContext) {
        this.context = myContext;
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(myContext);
        this.locationClient = client;
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                List<Location> locations = locationResult.getLocations();
                if (LocationMonitor.logRequests) {
                    DebugLog.logInfo("Locations fix available, size=" + locations.size());
                }
                int size = locations.size();
                for (int i = 0; i < size; i++) {
                    Location location = locations.get(i);
                    if (LocationMonitor.logRequests) {
                        DebugLog.logInfo("location, " + location.getLatitude() + ", " + location.getLongitude() + ", accuracy="
                                + location.getAccuracy() + ", provider=" + location.getProvider() + ", time="
                                + DateUtil.formatTime(location.getTime()));
                    }
                }
                Location lastLocation = locationResult.getLastLocation();
                if (LocationMonitor.logRequests) {
                    DebugLog.logInfo("GeoLocationManager.onLocationChanged()");
                    DebugLog.logInfo("bestLocation: " + (lastLocation == null ? "null"
                            : String.valueOf(lastLocation.getLatitude()) + ", " + lastLocation.getLongitude()
                            + ", accuracy=" + lastLocation.getAccuracy()) + ", time=" + new Date(lastLocation.getTime()));
                }
                // A batch without a last location is dropped and the base class state is left as
                // it is.
                if (lastLocation == null) {
                    return;
                }
                handleLocation(GoogleGeoLocationMonitor2.this, lastLocation);
            }
        };
        this.failureListener = new OnFailureListener() {
            @Override
            public final void onFailure(Exception e) {
                if (e instanceof ApiException) {
                    DebugLog.analyticsAssertLabeled("onFailureLocationUpdates, ApiException", ((ApiException)e).getStatusMessage());
                } else {
                    DebugLog.analyticsAssertLabeled("onFailureLocationUpdates", e.getMessage());
                }

                // Every failure, whatever its exception, reaches the base class as an error with
                // the localized permission message, after the raw cause is sent to analytics.
                RsError error = new RsError("error", LocaleManager.getString("Permission required"));
                handleError(GoogleGeoLocationMonitor2.this, error);
            }
        };
    }

    /**
     * Static accessors that the anonymous callback and request classes use to reach this
     * instance's client and base class methods.
     */
    public static final FusedLocationProviderClient getClient(GoogleGeoLocationMonitor2 $this) {
        return $this.locationClient;
    }

    public static final void handleLocation(GoogleGeoLocationMonitor2 $this, Location location) {
        $this.updateLocation(location);
    }

    public static final void handleError(GoogleGeoLocationMonitor2 $this, RsError error) {
        $this.reportError(error);
    }

    /**
     * There are three tiers. With logUpdates set, interval and displacement are zero, giving the
     * most frequent updates. With high-accuracy requests, updates come every minute, at most every
     * 30 seconds, after 100 m of movement. Otherwise they come every 5 minutes, at most every 2
     * minutes, after 1 km. Example: with no debug flag and no high-accuracy request this gives
     * interval 300000, fastest 120000 and displacement 1000.
     */
    private final LocationRequest createLocationRequest() {
        LocationRequest request = new LocationRequest();
        long interval;
        long fastestInterval;
        float smallestDisplacement;
        int priority;
        if (LocationMonitor.logUpdates) {
            interval = 0L;
            fastestInterval = 0L;
            smallestDisplacement = 0.0F;
            priority = 100;
        } else if (this.hasHighAccuracyRequests()) {
            interval = 60000L;
            fastestInterval = 30000L;
            smallestDisplacement = 100.0F;
            priority = 100;
        } else {
            interval = 300000L;
            fastestInterval = 120000L;
            smallestDisplacement = 1000.0F;
            priority = 102;
        }

        request.setPriority(priority);
        if (LocationMonitor.logRequests) {
            DebugLog.logInfo("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + interval + ", minDistanceMeters=" + smallestDisplacement + ", priority=" + priority);
        }

        request.setInterval(interval);
        request.setFastestInterval(fastestInterval);
        request.setSmallestDisplacement(smallestDisplacement);
        return request;
    }

    private final void startUpdates(LocationRequest request) {
        if (this.updatesRunning) {
            throw new IllegalStateException("location updates already running");
        } else {
            this.updatesRunning = true;
            // A null Looper makes the provider deliver callbacks on the calling thread's looper,
            // so this has to run on a thread that has one.
            Task<Void> task = this.locationClient.requestLocationUpdates(request, this.locationCallback, (Looper)null);
            this.pendingTask = task;
            if (this.pendingTask != null) {
                this.pendingTask.addOnFailureListener(this.failureListener);
            }

        }
    }

    private final void stopUpdates3() {
        if (!this.updatesRunning) {
            throw new IllegalStateException("location updates are not running");
        } else {
            this.updatesRunning = false;
            if (this.pendingTask != null) {
                this.locationClient.removeLocationUpdates(this.locationCallback);
                this.pendingTask = null;
            }

        }
    }

    /**
     * The running subscription is dropped first because startUpdates refuses to run while
     * updatesRunning is true.
     */
    private final void restartUpdates() {
        if (this.updatesRunning) {
            this.stopUpdates3();
        }

        this.startUpdates(this.createLocationRequest());
    }

    /**
     * One-off request: asks the provider for its last known location and finishes with it, or with
     * a localized error if the lookup task fails; a cancelled request starts nothing.
     */
    @Override
    protected LocationRequest2 createRequest() {
        return new LocationRequest2() {
            @Override
            protected void doStart() {
                if (!this.isCancelled()) {
                    Task<Location> lastLocation = getClient(GoogleGeoLocationMonitor2.this).getLastLocation();
                    if (lastLocation != null) {
                        lastLocation.addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public final void onComplete(Task<Location> task) {
                                if (!task.isSuccessful()) {
                                    errorFinish(new RsError("error", LocaleManager.getString("Error")));
                                } else {
                                    // The result can be null when the provider has no last
                                    // location; it is passed on unchanged.
                                    setLocation(task.getResult());
                                    done();
                                }
                            }
                        });
                    }

                }
            }
        };
    }

    /**
     * Unlike stopUpdates this does not check the flag, so a second call while updates run throws.
     */
    @Override
    protected void startUpdates() {
        this.startUpdates(this.createLocationRequest());
    }

    /**
     * Calling this while idle does nothing, because the flag check skips stopUpdates3, which would
     * throw.
     */
    @Override
    protected void stopUpdates() {
        if (this.updatesRunning) {
            this.stopUpdates3();
        }

    }

    /**
     * Only a running subscription is rebuilt; when idle, the new accuracy applies at the next
     * startUpdates, since createLocationRequest reads it then.
     */
    @Override
    protected void updateAccuracy() {
        if (this.updatesRunning) {
            this.restartUpdates();
        }

    }

    @Override
    protected void cancelRequests() {
    }
}
