/*
 * Lists fine and coarse location, and getRequiredPermissions returns the same list. Each call
 * builds a new array, so a caller may change it without affecting others.
 */
package yo.host;

import android.Manifest;

/**
 * The runtime permissions that the app asks for to find the device's location.
 */
public final class LocationPermissions {
    private LocationPermissions() {
    }

    public static String[] getPermissions() {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }

    public static String[] getRequiredPermissions() {
        return getPermissions();
    }
}
