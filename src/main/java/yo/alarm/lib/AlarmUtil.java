/*
 * Asks the static running flag of AlarmService and keeps no state of its own.
 */
package yo.alarm.lib;

/**
 * Alarm helpers for the main screen.
 */
public final class AlarmUtil {
    /**
     * The main screen shows no alarm notification of its own while the alarm service runs, as the
     * service already shows one.
     */
    public static boolean shouldSkipNotification() {
        return AlarmService.isRunning();
    }
}
