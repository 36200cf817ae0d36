/*
 * Writes log lines to the Android log, copies each line to the ErrorLogger reporter and, for debug
 * lines, can also append them to the in-memory LogBuffer. Most public methods are aliases that end
 * in logDebug, logSevere or warning, and all the stack-trace helpers end in formatStackTrace.
 * Every logging path calls ErrorLogger.instance.log, so ErrorLogger must be initialized before any
 * log call.
 */
package rs.lib.core;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public final class Log2 {

	public static final void logDebug(String tag, String text) {
		Log.d(tag, text);
		ErrorLogger.instance.log(text);
		// Lines are captured only while LogBuffer.capturing is set. Once the buffer passes
		// 1,000,000 characters it is emptied and restarts with just this line.
		if (LogBuffer.capturing) {
			if (LogBuffer.existing.length() > 1000000) {
				LogBuffer.existing = "";
			}

			// Each captured line gets a leading space and a trailing newline around the text.
			StringBuffer line = (new StringBuffer()).append(' ').append(text).append('\n');
			String existing = LogBuffer.existing;
			LogBuffer.existing = existing + line;
		}

	}

	public static final void log(String text) {
		logDebug("YoPrint", text);
	}

	public static final void logSevere(String text) {
		Log.e("YoPrint", " [SEVERE] " + text);
		ErrorLogger.instance.log(text);
	}

	public static final void logIfVerbose(String tag, String text) {
		// Lines pass only when Debug2.isVerbose is true.
		if (Debug2.isVerbose) {
			logDebug(tag, text);
		}
	}

	public static final void logException(Throwable e) {
		logSevere(stackTraceOf(e));
	}

	public static final String currentStackTrace() {
		// The Exception is never thrown; it only records the call stack at this point, starting at
		// currentStackTrace itself.
		return stackTraceOf(new Exception());
	}

	public static final String stackTraceOf(Throwable e) {
		return formatStackTrace(e, false);
	}

	public static final String toStackString(Throwable e) {
		return formatStackTrace(e, false);
	}

	public static final String toStackString(Throwable e, boolean recurseCause) {
		return formatStackTrace(e, recurseCause);
	}

	public static final String formatStackTrace(Throwable e, boolean recurseCause) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		String result = sw.toString();
		// With recurseCause, the cause's full trace is appended after ", cause...". The call then
		// repeats for that cause's own cause, until getCause returns null.
		if (recurseCause) {
			Throwable cause = e.getCause();
			if (cause != null) {
				result = result + ", cause...\n" + formatStackTrace(cause, recurseCause);
			}
		}

		return result;
	}

	public static final void analyticsAssert(String action, String label) {
		logSevere("analyticsAssert(), action=" + action);
		Map<String, String> param = new HashMap<>();
		param.put("action", action);
		// A null label is left out of the map, so the event carries only the action.
		if (label != null) {
			param.put("label", label);
		}

		// Needs Analytics2 to have a service set, because trackEvent uses it with no null check.
		Analytics2.instance.trackEvent("assert", param);
	}

	public static void analyticsAssert$default(String action, String label, int mask, Object unused) {
		// Bit 2 of mask replaces label with null.
		analyticsAssert(action, (mask & 2) != 0 ? null : label);
	}

	public static final void warning(String text) {
		Log.w("YoPrint", " [WARNING] " + text);
		ErrorLogger.instance.log(text);
	}

	public static final void warn(String text) {
		warning(text);
	}

	public static final void error(String text) {
		logSevere(text);
	}

	public static final void debug(String tag, String text) {
		logDebug(tag, text);
	}

	public static final void info(String tag, String text) {
		logDebug(tag, text);
	}

	public static final void trace(String text) {
		log(text);
	}

	public static final void warning(String text, String details) {
		// Joins the two parts with a comma and a space, so ("a", "b") logs "a, b".
		warning(text + ", " + details);
	}

	public static final void debug(String text) {
		log(text);
	}

	public static final void error(Throwable e) {
		logSevere(stackTraceOf(e));
	}

	public static final Exception captureStackTrace() {
		return new Exception();
	}

	public static final String throwableToString(Throwable e) {
		return stackTraceOf(e);
	}

	public static final String getStackTraceString(Throwable e) {
		return stackTraceOf(e);
	}

	public static final String stackTrace(Throwable e) {
		return stackTraceOf(e);
	}

	public static final String getCurrentStack() {
		return currentStackTrace();
	}

	public static final String getStackTrace() {
		return currentStackTrace();
	}

	public static final String getStackTrace(Throwable e) {
		return stackTraceOf(e);
	}
}
