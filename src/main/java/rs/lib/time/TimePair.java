/*
 * Pairs a long time value with a float number and prints both in toString.
 */
package rs.lib.time;

public class TimePair {
    public long time;
    public float number;

    public TimePair(long time, float number) {
        this.time = 0L;
        this.time = time;
        this.number = number;
    }

    @Override
    public String toString() {
        return "time: " + this.time + ", number=" + this.number;
    }
}
