/*
 * Non-instantiable clock; now and currentTimeMillis both return Platform.currentTimeMs, the system
 * wall clock.
 */
package rs.lib.mp;

/**
 * Wall-clock time in milliseconds since the epoch.
 */
public final class Clock {
    private Clock() {
    }

    public static long now() {
        return Platform.currentTimeMs();
    }

    public static long currentTimeMillis() {
        return now();
    }
}
