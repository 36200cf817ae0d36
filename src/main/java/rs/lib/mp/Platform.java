/*
 * Static access to the registry's controllers, to two calendars from TimeUtils and to the system
 * wall clock.
 */
package rs.lib.mp;

import rs.lib.core.TimeUtils;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.time.NativeCalendar;

/**
 * Platform defaults used when the current thread has no controller of its own.
 */
public final class Platform {
    /**
     * May give null on a thread without a registered controller; ThreadControllerProvider.get is
     * the form that throws instead.
     */
    public static Controller currentController() {
        return ControllerRegistry.getCurrentController();
    }

    /**
     * Same kind of calendar as ThreadController.getCalendar: GMT, used to split times into fields.
     */
    public static NativeCalendar calendar() {
        return TimeUtils.gmtCalendar();
    }

    /**
     * Same kind of calendar as ThreadController.getUtcCalendar: the device's zone, read for its offsets.
     */
    public static NativeCalendar utcCalendar() {
        return TimeUtils.localCalendar();
    }

    /**
     * The main thread's controller, which network callbacks post their results to.
     */
    public static Controller getDispatcher() {
        return ControllerRegistry.INSTANCE.getMainController();
    }

    /**
     * systemTime and currentTimeMs give the same wall-clock reading; Clock.now goes through
     * currentTimeMs.
     */
    public static long systemTime() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMs() {
        return System.currentTimeMillis();
    }
}
