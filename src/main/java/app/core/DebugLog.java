/*
 * Routes messages to Android Log under a fixed or caller tag, mirrors them to ErrorLogger when
 * analyticsEnabled, and can append them to capture buffers. Severe messages also dispatch a
 * "severe" event on a Signal that is created on first use. Static flags set elsewhere change the
 * behaviour: throwOnSevere and throwOnError turn logging into exceptions, bufferEnabled fills
 * logBuffer, and the override fields feed DisplayInfo. Many public methods just forward to
 * logInfo, logDebugFormat or logSevere.
 */
package app.core;

import android.opengl.GLES20;
import android.opengl.GLU;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.events.Signal;
import rs.lib.core.LogBuffer;
import rs.lib.mp.event.Event;
import rs.lib.mp.time.DateUtil;

public class DebugLog {
	/**
	 * Gates logVerbose; when false its messages are dropped before formatting.
	 */
	public static boolean  verboseEnabled = true;
    public static boolean  debugEnabled = true;
    private static Signal reporter;
    public static int debugLevel = -1;
    public static boolean tracingEnabled = false;
    public static boolean logToFile = false;
    /**
     * throwOnSevere makes logSevere throw RuntimeException after writing to Log, ErrorLogger and
     * logBuffer but before the reporter event; throwOnError makes failWithStack throw before
     * logging anything.
     */
    public static boolean throwOnSevere = false;
    public static boolean throwOnError = false;
    /**
     * When not -1, DisplayInfo.init uses these instead of the real display width, height and dpi;
     * a width or height override also skips reading the display's size range.
     */
    public static int overrideWidth = -1;
    public static int overrideHeight = -1;
    public static int overrideDpi = -1;
    public static boolean isWebBuild = false;
    public static boolean isDebugBuild = false;
    public static boolean isReleaseBuild = false;
    public static boolean isTestBuild = false;
    public static float uiScale = 1;
    public static float timeScale = 1;
    public static float densityScale = 2.5f;
    public static long startTimeMs;
    public static long lastTimeMs;
    /**
     * When false, nothing is forwarded to ErrorLogger, and logException and reportIllegalState do
     * nothing at all.
     */
    public static boolean analyticsEnabled = true;
    public static boolean profilingEnabled = false;
    public static boolean memoryLogEnabled = false;
    public static boolean bufferEnabled = false;
    public static boolean networkLogEnabled = false;
    public static int readThreadCount;
    public static int downloadThreadCount;
    public static boolean frameLogEnabled = false;
    public static boolean touchLogEnabled = false;
    public static boolean soundLogEnabled = false;
    /**
     * Further debug switches, all off in a normal run; the first two are soundLogEnabled under
     * the names some callers use.
     */
    public static boolean isSoundLogEnabled = false;
    public static boolean SOUND_LOG_ENABLED = false;
    public static boolean testMode = false;
    public static boolean demoMode = false;
    public static boolean isConsoleTest = false;
    public static boolean isDebugMode = false;
    public static boolean profiling = false;
    public static boolean contentLandscapesAllowed = false;
    /**
     * A forced stage surface size in pixels, -1 for none.
     */
    public static int surfaceWidth = -1;
    public static int surfaceHeight = -1;
    /**
     * Debug counters.
     */
    public static int pendingCallCount;
    public static long startTime;
    public static boolean fileLogEnabled = false;
    public static boolean remoteLogEnabled = false;
    public static boolean silentMode = false;
    /**
     * Filled by logSevere while bufferEnabled and read through getLogBufferTail; logInfo replaces
     * it with an empty buffer once it passes a million characters while LogBuffer.capturing is on.
     */
    public static StringBuffer logBuffer = new StringBuffer();

    public static void logThrowable(Throwable t) {
        logSevere(rs.lib.core.Log2.stackTraceOf(t));
    }
	
	public static void logDebug(String tag, String message) {
        // Messages over 4000 characters are split: each leading 4000-character chunk goes only to
        // Log.d under the tag "YoPrint", and the rest recurses, so a 9000-character message logs
        // two plain chunks and sends only the last 1000 characters through the caller's tag,
        // ErrorLogger and capture.
        if (message.length() > 4000) {
            Log.d("YoPrint", message.substring(0, 4000));
            logDebug(tag, message.substring(4000));
            return;
        }
		Log.d(tag, message);
        if (analyticsEnabled) {
            rs.lib.core.ErrorLogger.log(String.format("%s::%s", tag, message));
        }

        // While LogBuffer.capturing, each line is prefixed with DateUtil.formatTime of the value
        // from getLocalTimezoneOffset, a dot and that value modulo 1000, then appended to
        // LogBuffer.existing.
        if (LogBuffer.capturing) {
            long msSinceEpoch = DateUtil.getLocalTimezoneOffset();
            LogBuffer.existing += new StringBuffer().append(DateUtil.formatTime(msSinceEpoch)).append(".").append(msSinceEpoch % 1000).append(" ").append(tag).append(": ").append(message).append("\n");
        }
	}

    public static void logDebugChunked(String tag, String message) {
        if (message.length() > 4000) {
            Log.d("YoPrint", message.substring(0, 4000));
            logDebugChunked(tag, message.substring(4000));
            return;
        }
        // The final chunk, 4000 characters or fewer, goes out as a severe entry "tag::message", so
        // it can throw or reach the reporter.
        logSevere(String.format("%s::%s", tag, message));
    }
	
	public static void logInfo(String message) {
        // Same splitting as logDebug, but the last chunk also uses the fixed tag "YoPrint".
        if (message.length() > 4000) {
            Log.d("YoPrint", message.substring(0, 4000));
            logInfo(message.substring(4000));
            return;
        }
		Log.d("YoPrint", message);
        if (analyticsEnabled) {
            rs.lib.core.ErrorLogger.log(message);
        }
        if (LogBuffer.capturing) {
            long msSinceEpoch = DateUtil.getLocalTimezoneOffset();
            if (logBuffer.length() > 1000000) {
                logBuffer = new StringBuffer();
            }
            StringBuffer s = new StringBuffer().append(DateUtil.formatTime(msSinceEpoch)).append(".").append(msSinceEpoch % 1000).append(" ").append(message).append("\n");
            LogBuffer.existing += s;
        }
	}

	public static void logSevere(String s) {
		Log.e("YoPrint", " [SEVERE] " + s);
        if (analyticsEnabled) {
            rs.lib.core.ErrorLogger.log("[SEVERE] " + s);
        }
        if (bufferEnabled) {
            logBuffer.append(s).append("\n");
        }
        // Throwing here means reporter listeners never see the message.
        if (throwOnSevere) {
            throw new RuntimeException(s);
        }

		// Listeners of getReporter() receive a "severe" event whose target is the message string.
		Event e = new Event("severe");
		e.setTarget(s);
		getReporter().dispatch(e);
	}

    public static void failWithStack(String message) {
        // With throwOnError set nothing is logged; the exception carries the message instead.
        if (throwOnError) {
            throw new RuntimeException(message);
        }
        if (message != null) {
            logSevere(message);
        }
        // A fresh Exception captures the current call stack, including this method's own frame; a
        // null message logs only this trace.
        logSevere(rs.lib.core.Log2.stackTraceOf(new Exception()));
    }

	public static void logSevereWithException(String s, Exception e) {
		DebugLog.logSevere(s + "\n" + rs.lib.core.Log2.stackTraceOf(e));
	}
	
	public static void logException(Exception e) {
        // Both the recorded exception and the severe line depend on analyticsEnabled; with it off
        // the exception leaves no trace.
        if (analyticsEnabled) {
            rs.lib.core.ErrorLogger.recordException(e);
            DebugLog.logSevere(e.toString());
        }
	}

    public static Signal getReporter() {
        // Created on first use, so listeners added at any time before a severe message receive it.
        if (reporter == null) {
            reporter = new Signal();
        }
        return reporter;
    }

    public static void logCurrentStack() {
        DebugLog.failWithStack(null);
    }

    public static void analyticsAssert2(String text) {
        DebugLog.analyticsAssertLabeled(text, null);
    }

    public static void reportError(String description) {
        reportIllegalState(description, null);
    }

    public static void analyticsAssertLabeled(String action, String label) {
        // The severe log comes first, so with throwOnSevere set trackEvent is never reached; label
        // may be null, as analyticsAssert2 passes.
        DebugLog.logSevere("analyticsAssert(), action=" + action + ", label...\n" + label);
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("label", label);
        rs.lib.core.Analytics2.trackEvent("mpassert", params);
    }

    public static String glErrorToString(int glError) {
        // Gives the numeric code, followed by the GLU name in quotes when one is known, so code n
        // with name x becomes n "x".
        String res = "" + glError;
        String errName = GLU.gluErrorString(glError);
        if (errName != null && !"".equals(errName)) {
            res += " \"" + errName + "\"";
        }
        return res;
    }

    public static void logDebugFormat(String tag, String format, Object...args) {
        // Formats with Locale.US only when arguments are given, so a bare string containing % is
        // logged unchanged rather than parsed.
        if (args != null && args.length > 0) {
            format = String.format(Locale.US, format, args);
        }
        DebugLog.logDebug(tag, format);
    }

    public static void logDebugFormatIfEnabled(String tag, String format, Object...args) {
        // Does nothing unless Debug2.isEnabled, so arguments are not even formatted.
        if (!rs.lib.core.Debug2.isEnabled) return;
        if (args != null && args.length > 0) {
            format = String.format(Locale.US, format, args);
        }
        DebugLog.logDebug(tag, format);
    }

    public static void reportIllegalState(String stateErrorMessage, String message) {
        if (analyticsEnabled) {
            // The detail text is set under the key "text" before the exception is recorded;
            // nothing goes to Android Log here.
            if (message != null) {
                rs.lib.core.ErrorLogger.setStringKey("text", message);
            }
            rs.lib.core.ErrorLogger.recordException(new IllegalStateException(stateErrorMessage));
        }
    }

    public static void sendAnalytics(String message) {
        if (analyticsEnabled) {
            rs.lib.core.ErrorLogger.log(message);
        }
    }

    public static String getLogBuffer() {
        // Returns at most the last 10000 characters of logBuffer.
        return getLogBufferTail(10000);
    }

    public static String getLogText() {
        return getLogBuffer();
    }

    public static void analyticsAssert(String text) {
        analyticsAssert2(text);
    }

    public static String getLogBufferTail(int length) {
        // Example: 25000 buffered characters and length 10000 give start 15000 and "[cut]" plus
        // the final 10000, 10005 characters in all; shorter text is returned whole.
        String s = logBuffer.toString();
        if (s.length() > length) {
            int start = Math.max(0, s.length() - length);
            s = "[cut]" + s.substring(start, start + length);
        }
        return s;
    }

    public static void checkGlError(String message) {
        // Reads one error code per call and must run on a thread with a current GL context.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            DebugLog.logSevere(message + ", glError " + DebugLog.glErrorToString(error));
        }
    }

    public static String memoryReport() {
        String res = "Memory...\n\t";
        // "Available" is maxMemory and "Consumed" is totalMemory; "Free" is their difference, and
        // integer division truncates, so 268435456 bytes prints as 256MB.
        res += "Available: " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + "MB\n\t";
        res += "Consumed: " + (Runtime.getRuntime().totalMemory() / 1024 / 1024) + "MB\n\t";
        res += "Free: " + ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 1024 / 1024) + "MB\n\t";
        res += "Runtime.getRuntime().freeMemory(): " + (Runtime.getRuntime().freeMemory() / 1024 / 1024) + "MB";
        return res;
    }

    /**
     * From here on most methods forward to logInfo, logDebug, logDebugFormat or logSevere; the
     * warn forms add a "[WARNING] " prefix but stay on the info and debug paths.
     */
    public static void log(String message) {
        logInfo(message);
    }

    public static void log(String tag, String format, Object... args) {
        logDebugFormat(tag, format, args);
    }

    public static void i(String message) {
        logInfo(message);
    }

    public static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    public static void info(String tag, String format, Object... args) {
        logDebugFormat(tag, format, args);
    }

    public static void warn(String message) {
        logInfo("[WARNING] " + message);
    }

    public static void warn(String tag, String message) {
        logDebug(tag, "[WARNING] " + message);
    }

    public static void warning(String message) {
        warn(message);
    }

    public static void logWarning(String message) {
        warn(message);
    }

    public static void severe(String message) {
        logSevere(message);
    }

    public static void printStack() {
        logInfo(rs.lib.core.Log2.currentStackTrace());
    }

    public static void logVerbose(String tag, String format, Object... args) {
        if (!verboseEnabled) return;
        logDebugFormat(tag, format, args);
    }

    public static void logVerboseFormat(String tag, String format, Object... args) {
        logVerbose(tag, format, args);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        logDebugFormat(tag, format, args);
    }

    public static void logError(String message) {
        logSevere(message);
    }

    public static void logError(String message, Throwable t) {
        // Logs two separate severe entries, the message and then the stack trace, each reaching
        // the reporter; with throwOnSevere the first throws and the trace is never logged.
        logSevere(message);
        logThrowable(t);
    }

    public static void logUnexpected(String message) {
        logSevere(message);
    }

    public static void reportError(String description, String details) {
        reportIllegalState(description, details);
    }

    /**
     * One line with the build and debug flags, logged when the main screen starts loading.
     */
    public static String getSummary() {
        return "debugEnabled=" + debugEnabled + ", isDebugBuild=" + isDebugBuild + ", isReleaseBuild=" + isReleaseBuild
                + ", isTestBuild=" + isTestBuild + ", isWebBuild=" + isWebBuild + ", testMode=" + testMode + ", demoMode=" + demoMode;
    }

    /**
     * Android 10 and later give apps scoped storage: files outside the app's own folders need the
     * storage access framework.
     */
    public static boolean isScopedStorage = android.os.Build.VERSION.SDK_INT >= 29;
}
