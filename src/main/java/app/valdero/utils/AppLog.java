package app.valdero.utils;

import app.core.DebugLog;

import java.util.Locale;

public class AppLog {

    /**
     * A process-wide switch checked on every call.
     */
    public static boolean enabled = true;

    public static void logInfo(String tag, String message, Object... args) {
        if (!enabled) return;

        // Locale.US keeps number formatting the same on every device. A literal % in message must
        // be written %%, or format throws.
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
}
