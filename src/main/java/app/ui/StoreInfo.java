/*
 * Holds the app's one store link, read from the host configuration once when the class is first
 * loaded and shared through getInstance.
 */
package app.ui;

import yo.host.migration2.HostConfig;

/**
 * The app's listing in the store it was installed from, where the user is sent to install it
 * again.
 */
public final class StoreInfo {
    private static final StoreInfo instance = new StoreInfo();

    public final String marketUrl = HostConfig.getStoreUrl();

    private StoreInfo() {
    }

    public static StoreInfo getInstance() {
        return instance;
    }
}
