/*
 * The host writes only the six typed logKeyValue overloads and logException. The default
 * CrashReporter methods forward to them, so a call through either interface reaches the same host
 * code.
 */
package rs.lib.mp;

import rs.lib.core.CrashReporter;

/**
 * The crash report service as the host writes it (log lines, keys, exceptions); installed with
 * ErrorLogger.initialize as the CrashReporter it is.
 */
public interface LogSink extends CrashReporter {

    void logKeyValue(String key, double value);

    void logKeyValue(String key, float value);

    void logKeyValue(String key, int value);

    void logKeyValue(String key, long value);

    void logKeyValue(String key, String value);

    void logKeyValue(String key, boolean value);

    void logException(Throwable e);

    /**
     * Each setter forwards to the overload with the same value type. For example, setFloatKey("k",
     * 1.5f) reaches logKeyValue(String, float) and not the double one.
     */
    @Override
    default void setStringKey(String key, String value) {
        logKeyValue(key, value);
    }

    @Override
    default void setBooleanKey(String key, boolean value) {
        logKeyValue(key, value);
    }

    @Override
    default void setDoubleKey(String key, double value) {
        logKeyValue(key, value);
    }

    @Override
    default void setFloatKey(String key, float value) {
        logKeyValue(key, value);
    }

    @Override
    default void setIntKey(String key, int value) {
        logKeyValue(key, value);
    }

    @Override
    default void setLongKey(String key, long value) {
        logKeyValue(key, value);
    }

    @Override
    default void recordException(Throwable e) {
        // recordException and logException are one path, so the host sees each recorded exception
        // once, through logException.
        logException(e);
    }
}
