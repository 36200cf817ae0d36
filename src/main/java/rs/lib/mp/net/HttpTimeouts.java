/*
 * Timeouts in milliseconds, each 10000 ms, read by each HttpTask constructor.
 */
package rs.lib.mp.net;

public final class HttpTimeouts {
    public static long connectTimeout = 10000L;
    public static long readTimeout = 10000L;
    public static long writeTimeout = 10000L;
    public static long callTimeout = 10000L;

    private HttpTimeouts() {
    }
}
