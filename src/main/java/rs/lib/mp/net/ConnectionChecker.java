/*
 * Singleton that asks ConnectivityManager on every call, with nothing cached, using the Context
 * from AppContext.
 */
package rs.lib.mp.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import rs.lib.core.AppContext;

/**
 * Tells whether the device has a network connection.
 */
public final class ConnectionChecker {
    public static final ConnectionChecker instance = new ConnectionChecker();

    private ConnectionChecker() {
    }

    public boolean isConnected() {
        Context context = AppContext.getContext();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as not connected.
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which also reads as not connected.
        return info != null && info.isConnected();
    }
}
