/*
 * A mutable pair of a long time and a float value; both fields are public and may change after
 * construction. Time 5 with value 1.5 prints as "time=5, value=1.5".
 */
package rs.lib.time;

/**
 * A value at a moment.
 */
public class TimedValue {
    public long time;
    public float value;

    public TimedValue(long time, float value) {
        this.time = time;
        this.value = value;
    }

    @Override
    public String toString() {
        return "time=" + time + ", value=" + value;
    }
}
