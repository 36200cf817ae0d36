// Stand-in for Fabric (io.fabric.sdk.android:fabric), which no Maven registry serves: only the
// members the app calls. It records that the kits were started.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Fabric instance;

    /**
     * The context and kits are ignored, unlike Fabric, which starts each kit passed here.
     */
    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
        }
        return instance;
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }
}
