/*
 * Formats messages as "[tag]: message" with US number formatting and sends them to DebugLog under
 * the tag ValdeRo, unless enabled is false. The info-level aliases all go through logInfo, error
 * goes through logError, and logWarning uses DebugLog's chunked variant.
 */
package app.valdero.utils;

import app.core.DebugLog;

import java.util.Locale;

public class AppLog {

    public static boolean enabled = true;

    public static void logInfo(String tag, String message, Object... args) {
        if (!enabled) return;

        // Locale.US keeps %f output such as 1.50 whatever the device locale is; placeholders that
        // do not match args make String.format throw.
        DebugLog.logDebug("ValdeRo", String.format("[%s]: %s", tag, String.format(Locale.US, message, args)));
    }

    public static void logWarning(String tag, String message, Object... args) {
        if (!enabled) return;
        DebugLog.logDebugChunked("ValdeRo", String.format("[%s]: %s", tag, String.format(Locale.US, message, args)));
    }

    public static void logError(String tag, String message, Object... args) {
        if (!enabled) return;
        DebugLog.logDebugFormatIfEnabled("ValdeRo", String.format("[%s]: %s", tag, String.format(Locale.US, message, args)));
    }

    public static void log(String tag, String message) {
        // Passing the message as the argument to %s keeps any percent signs in it from being read
        // as format specifiers.
        logInfo(tag, "%s", message);
    }

    public static void logFormat(String tag, String message, Object... args) {
        logInfo(tag, message, args);
    }

    public static void debug(String tag, String message, Object... args) {
        logInfo(tag, message, args);
    }

    public static void log(String tag, String message, Object... args) {
        logInfo(tag, message, args);
    }

    public static void info(String tag, String message, Object... args) {
        logInfo(tag, message, args);
    }

    public static void trace(String tag, String message, Object... args) {
        logInfo(tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        logError(tag, message, args);
    }
}
