/*
 * The contract that ErrorLogger forwards log lines, typed custom keys and recorded exceptions to.
 */
package rs.lib.core;

public interface CrashReporter {

    void log(String s);

    void setStringKey(String key, String value);

    void setBooleanKey(String key, boolean value);

    void setDoubleKey(String key, double value);

    void setFloatKey(String key, float value);

    void setIntKey(String key, int value);

    void setLongKey(String key, long value);

    void recordException(Throwable e);
}
