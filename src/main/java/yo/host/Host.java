/*
 * geti only forwards to YoHost.getInstance, so both return the same host.
 */
package yo.host;

/**
 * The host (YoHost) under its short name.
 */
public final class Host {

    private Host() {
    }

    public static YoHost geti() {
        return YoHost.getInstance();
    }
}
