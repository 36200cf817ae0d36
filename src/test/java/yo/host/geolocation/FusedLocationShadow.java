/*
 * Replaces LocationServices.getFusedLocationProviderClient under Robolectric with a dynamic proxy
 * backed by the platform LocationManager's GPS provider. Each client gets its own map from
 * LocationCallback to the LocationListener made for it, so removeLocationUpdates can find what
 * requestLocationUpdates registered. Only the last-location and update methods are served, plus
 * the Object methods a proxy must answer. Any other client method throws
 * UnsupportedOperationException.
 */
package yo.host.geolocation;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Play services' fused location client under Robolectric (registered in
 * robolectric.properties), as there are no Play services on this host: the client answers
 * getLastLocation and requestLocationUpdates from the position that the host's own location service
 * (LocationManager, its GPS provider) holds, and removeLocationUpdates stops them.
 */
@Implements(LocationServices.class)
public class FusedLocationShadow {
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        LocationManager host = context.getSystemService(LocationManager.class);
        // Belongs to this one client, keyed by the callback object the caller passed in.
        Map<Object, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLastLocation":
                            // Returns an already completed Task holding the GPS provider's last
                            // known location, or null if none has been set.
                            return Tasks.forResult(host.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                        case "requestLocationUpdates":
                            // The callback is read from args[1], as in the overload that takes the
                            // request first and the callback second. The request's settings are
                            // not used: updates come with 0 ms and 0 m minimums on the main
                            // looper.
                            LocationCallback callback = (LocationCallback) args[1];
                            LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                            listeners.put(callback, listener);
                            host.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
                            return Tasks.forResult(null);
                        case "removeLocationUpdates":
                            // A callback that was never registered is a no-op that still returns a
                            // successful Task.
                            LocationListener removed = listeners.remove(args[0]);
                            if (removed != null) host.removeUpdates(removed);
                            return Tasks.forResult(null);
                        // The proxy routes Object methods through this same handler. Identity
                        // equality and hashing keep a client usable as a map key.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "FusedLocationShadow client";
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
