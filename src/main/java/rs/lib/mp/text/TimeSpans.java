/*
 * Immutable wrapper over a millisecond count, built through fromMillis; Java division truncates
 * toward zero, so -90 minutes also reads as -1 hour.
 */
package rs.lib.mp.text;

/**
 * A span of time read in whole units; each getter gives the whole span in that unit, truncated
 * toward zero (90 minutes read as 1 hour or 90 minutes).
 */
public final class TimeSpans {
    private final long millis;

    private TimeSpans(long millis) {
        this.millis = millis;
    }

    public static TimeSpans fromMillis(long millis) {
        return new TimeSpans(millis);
    }

    public long getMinutes() {
        return millis / 60000L;
    }

    public long getHours() {
        return millis / 3600000L;
    }
}
