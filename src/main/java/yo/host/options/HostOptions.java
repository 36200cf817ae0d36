/*
 * Ties offers to the free edition as HostConfig reports it.
 */
package yo.host.options;

import yo.host.migration2.HostConfig;

/**
 * Host-wide switches read by the screens.
 */
public class HostOptions {

    /**
     * Sales and other offers are shown only in the free edition, where something can be bought.
     */
    public static boolean isOffersEnabled() {
        return HostConfig.isFree();
    }
}
