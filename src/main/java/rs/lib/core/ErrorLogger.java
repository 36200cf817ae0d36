/*
 * Forwards log lines, typed key-value pairs and exceptions to one shared CrashReporter, and keeps
 * its own text copy of every key that is set. Most static methods are aliases that end in a
 * Companion method, and the Companion does the work. Each setter stores the value as text in
 * customKeys and then passes the typed value to the reporter. recordException sends the exception,
 * then writes every stored key as a severe log line. initialize must supply a reporter before any
 * other call, because the Companion methods use it with no null check.
 */
package rs.lib.core;

import java.util.HashMap;
import java.util.Map;

public final class ErrorLogger {
	/**
	 * The Companion methods read this reporter through getService on every call, and initialize or
	 * setService replaces it.
	 */
	private static CrashReporter service;
	/**
	 * instance, Companion, ErrorLog and errorLog all hold this same object, so any of them reaches
	 * the same state.
	 */
	public static final Companion instance = new Companion();
	public static final Companion Companion = instance;
	public static final Companion ErrorLog = instance;
	/**
	 * Holds every key set through a Companion setter, with its value as text. A repeated key keeps
	 * only its last value, and iteration follows HashMap order rather than insertion order.
	 */
	private static final HashMap<String, String> customKeys = new HashMap<>();

	public static final HashMap<String, String> getCustomKeys() {
		// Returns the live map, not a copy, so changes made through it show up in later
		// recordException dumps.
		return customKeys;
	}

	public static final CrashReporter getService() {
		return service;
	}

	public static final void setService(CrashReporter crashReporter) {
		service = crashReporter;
	}

	public static final void log(String s) {
		instance.log(s);
	}

	public static final void setDoubleKey(String key, double value) {
		instance.setDoubleKey(key, value);
	}

	public static final void setFloatKey(String key, float value) {
		instance.setFloatKey(key, value);
	}

	public static final void setIntKey(String key, int value) {
		instance.setIntKey(key, value);
	}

	/**
	 * Same as setIntKey.
	 */
	public static final void setInt(String key, int value) {
		instance.setIntKey(key, value);
	}

	public static final void setLongKey(String key, long value) {
		instance.setLongKey(key, value);
	}

	public static final void setStringKey(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void setBooleanKey(String key, boolean value) {
		instance.setBooleanKey(key, value);
	}

	public static final void recordException(Throwable e) {
		instance.recordException(e);
	}

	/**
	 * report, logException and reportException all end in recordException, like recordException
	 * itself.
	 */
	public static final void report(Throwable e) {
		instance.recordException(e);
	}

	public static final void logException(Throwable e) {
		instance.recordException(e);
	}

	public static final void setExtra(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void setValue(String key, String value) {
		instance.setStringKey(key, value);
	}

	/**
	 * Overload resolution picks the typed key: a boolean value goes to setBooleanKey, and an int
	 * in the next overload goes to setIntKey.
	 */
	public static final void setValue(String key, boolean value) {
		instance.setBooleanKey(key, value);
	}

	public static final void setValue(String key, int value) {
		instance.setIntKey(key, value);
	}

	public static final void setString(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void setFlag(String key, boolean value) {
		instance.setBooleanKey(key, value);
	}

	public static final void putParam(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void putParam(String key, int value) {
		instance.setIntKey(key, value);
	}

	/**
	 * Must run before any other method here, since every Companion call uses the reporter it
	 * stores.
	 */
	public static final void initialize(CrashReporter crashReporter) {
		instance.initialize(crashReporter);
	}

	public static final Companion errorLog = instance;

	/**
	 * Any object becomes text through String.valueOf and is stored as a string key, so null is
	 * stored as "null".
	 */
	public static final void put(String key, Object value) {
		instance.log(key, value);
	}

	public static final void putValue(String key, Object value) {
		instance.log(key, value);
	}

	public static final void putString(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void putLong(String key, long value) {
		instance.setLongKey(key, value);
	}

	public static final void setKey(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void setProperty(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void logParameter(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void analyticsAssertLabeled(String key, Object value) {
		instance.log(key, value);
	}

	public static final void reportException(Throwable e) {
		instance.recordException(e);
	}

	public static final void setContext(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void setContextValue(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void setParam(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void putExtra(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void setKeyValue(String key, String value) {
		instance.setStringKey(key, value);
	}

	public static final void setKeyValue(String key, boolean value) {
		instance.setBooleanKey(key, value);
	}

	public static final void setKey(String key, boolean value) {
		instance.setBooleanKey(key, value);
	}

	public static final void log(String key, Object value) {
		instance.log(key, value);
	}

	public static final class Companion {
		/**
		 * Only passes the line to the reporter and leaves customKeys unchanged.
		 */
		public final void log(String s) {
			CrashReporter reporter = ErrorLogger.getService();
			reporter.log(s);
		}

		/**
		 * Reports the exception first and then dumps all stored keys, so the reporter receives the
		 * exception before the key lines.
		 */
		public final void recordException(Throwable e) {
			CrashReporter reporter = ErrorLogger.getService();
			reporter.recordException(e);
			for (Map.Entry<String, String> entry : ErrorLogger.getCustomKeys().entrySet()) {
				// Each key becomes its own line, so key "screen" with value "main" logs
				// screen=main. Because Log2.logSevere also calls log here, each line also reaches
				// the reporter as well as the Android log.
				Log2.logSevere(entry.getKey() + "=" + entry.getValue());
			}
		}

		public final void setContextValue(String key, String value) {
			setStringKey(key, value);
		}

		public final void setStringKey(String key, String value) {
			// The map is updated before the reporter call, so the key stays in customKeys even if
			// the reporter call throws.
			ErrorLogger.getCustomKeys().put(key, value);
			CrashReporter reporter = ErrorLogger.getService();
			reporter.setStringKey(key, value);
		}

		public final void setBooleanKey(String key, boolean value) {
			// Non-string values are kept as their String.valueOf text, so true becomes "true" and
			// 3.5f becomes "3.5", while the reporter receives the typed value.
			ErrorLogger.getCustomKeys().put(key, String.valueOf(value));
			CrashReporter reporter = ErrorLogger.getService();
			reporter.setBooleanKey(key, value);
		}

		public final void setIntKey(String key, int value) {
			ErrorLogger.getCustomKeys().put(key, String.valueOf(value));
			CrashReporter reporter = ErrorLogger.getService();
			reporter.setIntKey(key, value);
		}

		public final void logKeyValue(String key, long value) {
			setLongKey(key, value);
		}

		public final void setLongKey(String key, long value) {
			ErrorLogger.getCustomKeys().put(key, String.valueOf(value));
			CrashReporter reporter = ErrorLogger.getService();
			reporter.setLongKey(key, value);
		}

		public final void setFloatKey(String key, float value) {
			ErrorLogger.getCustomKeys().put(key, String.valueOf(value));
			CrashReporter reporter = ErrorLogger.getService();
			reporter.setFloatKey(key, value);
		}

		public final void setDoubleKey(String key, double value) {
			ErrorLogger.getCustomKeys().put(key, String.valueOf(value));
			CrashReporter reporter = ErrorLogger.getService();
			reporter.setDoubleKey(key, value);
		}

		public final void report(Throwable e) {
			recordException(e);
		}

		public final void logException(Throwable e) {
			recordException(e);
		}

		/**
		 * Replaces the shared reporter for every alias, and keys already in customKeys stay in
		 * place.
		 */
		public final void initialize(CrashReporter crashlytics) {
			ErrorLogger.setService(crashlytics);
		}

		public final void log(Throwable e) {
			recordException(e);
		}

		public final void log(String key, Object value) {
			// Object values are stored as strings: 42 becomes "42" and null becomes "null".
			setStringKey(key, String.valueOf(value));
		}

		public final void setParam(String key, String value) {
			setStringKey(key, value);
		}

		public final void logValue(String key, Object value) {
			log(key, value);
		}

		public final void putValue(String key, Object value) {
			log(key, value);
		}

		public final void put(String key, Object value) {
			log(key, value);
		}

		public final void report(String key, Object value) {
			log(key, value);
		}

		public final void warning(String key, Object value) {
			log(key, value);
		}

		public final void logError(Throwable e) {
			recordException(e);
		}

		private Companion() {
		}
	}

	public static final void addParam(String key, String value) {
		// Calls putParam with a String value, so this ends in setStringKey.
		putParam(key, value);
	}
}
