/*
 * Static wrapper over Log2 that formats messages and gates them with two public flags. info needs
 * enabled, debug needs both enabled and debugEnabled, and error always writes, putting the tag in
 * front because Log2.error takes one string. verbose, log and the log* methods only pass their
 * arguments on to info or debug.
 */
package app.map.log;

import java.util.Locale;

import rs.lib.core.Log2;

/**
 * Log of the radar map. Messages with arguments are String.format patterns; debug and verbose
 * lines are written only while debugEnabled is on, and nothing but errors while enabled is off.
 */
public final class AppLogger {
    public static boolean enabled = true;
    public static boolean debugEnabled = false;

    private AppLogger() {
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is used as is, so a literal % needs no escaping; with
        // arguments, Locale.US keeps decimal points as dots.
        return args == null || args.length == 0 ? message : String.format(Locale.US, message, args);
    }

    public static void info(String tag, String message, Object... args) {
        if (enabled) {
            Log2.info(tag, format(message, args));
        }
    }

    public static void debug(String tag, String message, Object... args) {
        if (enabled && debugEnabled) {
            Log2.debug(tag, format(message, args));
        }
    }

    public static void verbose(String tag, String message, Object... args) {
        debug(tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        Log2.error(tag + ": " + format(message, args));
    }

    public static void log(String tag, String message, Object... args) {
        info(tag, message, args);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebugFormat(String tag, String message, Object... args) {
        debug(tag, message, args);
    }
}
