/*
 * Singleton exposing one shared ThreadLocal for NativeCalendar; it has no initial value, so each
 * thread reads null until it sets its own.
 */
package weather.radar.manager;

import rs.lib.mp.time.NativeCalendar;

public final class ThreadLocalHolder {
    public static final ThreadLocalHolder INSTANCE = new ThreadLocalHolder();
    private static final ThreadLocal<NativeCalendar> threadLocal = new ThreadLocal<>();

    private ThreadLocalHolder() {
    }

    public final ThreadLocal<NativeCalendar> getThreadLocal() {
        return threadLocal;
    }
}
