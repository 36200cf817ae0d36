/*
 * Adds no state or behaviour to TimedValue; it only gives the same time and value pair a type of
 * its own.
 */
package rs.lib.time;

/**
 * A value at a point of time.
 */
public class TimePoint extends TimedValue {
    public TimePoint(long time, float value) {
        super(time, value);
    }
}
