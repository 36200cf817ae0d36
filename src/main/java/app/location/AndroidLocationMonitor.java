/*
 * startUpdates picks a provider and update intervals from the log and accuracy settings, then
 * registers one listener whose fixes go to updateLocation. stopUpdates unregisters that listener,
 * and updatesRunning guards both calls. updateAccuracy restarts running updates so that a changed
 * accuracy takes effect. createRequest answers one-off requests from last known locations without
 * waiting for a new fix.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.core.DebugLog;

import rs.lib.core.RsError;
import rs.lib.mp.locale.LocaleManager;

/**
 * Location monitor backed by the platform's LocationManager, for devices without Google Play
 * services (the "pure_android" choice): network updates, GPS while high accuracy is requested.
 */
public final class AndroidLocationMonitor extends LocationMonitor {
    private final LocationManager locationManager;
    private boolean updatesRunning;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Logging happens only when logRequests is set in LocationMonitor; the fix is passed
            // on either way.
            if (LocationMonitor.logRequests) {
                DebugLog.logInfo("AndroidLocationMonitor.onLocationChanged(), " + location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy());
            }
            updateLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AndroidLocationMonitor(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private RsError createPermissionError() {
        return new RsError("error", LocaleManager.getString("Permission required"));
    }

    @Override
    protected void startUpdates() {
        // Starting again without a stop in between throws, so callers must stop updates first.
        if (updatesRunning) {
            throw new IllegalStateException("location updates already running");
        }
        long minTime;
        float minDistance;
        String provider;
        // The cases are checked in this order. With logUpdates set, GPS reports every fix. With
        // high accuracy requests, GPS reports at most once per 60 s and 100 m. Otherwise the
        // network provider reports at most once per 5 min and 1 km. minTime is in milliseconds and
        // minDistance in meters, as LocationManager defines them.
        if (LocationMonitor.logUpdates) {
            minTime = 0L;
            minDistance = 0.0F;
            provider = LocationManager.GPS_PROVIDER;
        } else if (hasHighAccuracyRequests()) {
            minTime = 60000L;
            minDistance = 100.0F;
            provider = LocationManager.GPS_PROVIDER;
        } else {
            minTime = 300000L;
            minDistance = 1000.0F;
            provider = LocationManager.NETWORK_PROVIDER;
        }
        try {
            // Callbacks arrive on the main looper, whatever thread calls this.
            locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener, Looper.getMainLooper());
            updatesRunning = true;
        } catch (SecurityException | IllegalArgumentException e) {
            DebugLog.analyticsAssertLabeled("AndroidLocationMonitor.startUpdates()", e.getMessage());
            reportError(createPermissionError());
        }
    }

    @Override
    protected void stopUpdates() {
        if (!updatesRunning) return;
        updatesRunning = false;
        locationManager.removeUpdates(locationListener);
    }

    /**
     * The provider and intervals cannot be changed in place, so running updates are requested
     * again.
     */
    @Override
    protected void updateAccuracy() {
        if (!updatesRunning) return;
        // stopUpdates clears updatesRunning first, so the startUpdates that follows does not
        // throw.
        stopUpdates();
        startUpdates();
    }

    /**
     * A request that finishes at once with the newest last known location of the providers, or
     * with no location when none is known.
     */
    @Override
    protected LocationRequest2 createRequest() {
        return new LocationRequest2() {
            @Override
            protected void doStart() {
                Location best = null;
                try {
                    for (String provider : locationManager.getProviders(true)) {
                        Location location = locationManager.getLastKnownLocation(provider);
                        // Locations are compared by getTime, so the newest fix wins whatever its
                        // accuracy.
                        if (location != null && (best == null || location.getTime() > best.getTime())) {
                            best = location;
                        }
                    }
                } catch (SecurityException e) {
                    errorFinish(createPermissionError());
                    return;
                }
                // When no location is known, best stays null and the request still finishes as
                // done.
                setLocation(best);
                done();
            }
        };
    }

    @Override
    protected void cancelRequests() {
    }
}
