/*
 * Singleton whose getCalendar hands out the ThreadLocal kept by ThreadLocalHolder.INSTANCE. Each
 * thread that reads it gets its own NativeCalendar slot instead of sharing one calendar.
 */
package app.map.time;

import rs.lib.mp.time.NativeCalendar;
import weather.radar.manager.ThreadLocalHolder;

/**
 * Gives the radar's request threads their own GMT calendar (set by the ManagerContext element the
 * requests run with).
 */
public final class CalendarHolder {
    public static final CalendarHolder instance = new CalendarHolder();

    private CalendarHolder() {
    }

    public ThreadLocal<NativeCalendar> getCalendar() {
        return ThreadLocalHolder.INSTANCE.getThreadLocal();
    }
}
