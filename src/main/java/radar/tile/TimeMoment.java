/*
 * Holds one frame's epoch-millisecond time and radar layer, formatting the time text once at
 * construction; isNow stays mutable, and equality and hashing depend on the time alone.
 */
package radar.tile;

import rs.lib.mp.time.DateUtil;

/**
 * Represents a single forecast time moment from Foreca radar capabilities.
 */
public final class TimeMoment {
    private final long time;
    public final RadarType api;
    /**
     * Left writable so a caller can mark the current frame after constructing it.
     */
    public boolean isNow;
    private final String timeText;

    public TimeMoment(long time, RadarType api, boolean isNow) {
        this.time = time;
        this.api = api;
        this.isNow = isNow;
        String text = DateUtil.formatDateTime(time);
        if (text == null) {
            throw new IllegalStateException("Required value was null.");
        }
        timeText = text;
    }

    public String getTimeText() {
        return timeText;
    }

    public long getTime() {
        return time;
    }

    @Override
    public boolean equals(Object other) {
        // Any argument that is not a TimeMoment, null included, throws IllegalStateException
        // rather than returning false.
        if (!(other instanceof TimeMoment)) {
            throw new IllegalStateException("Check failed.");
        }
        return time == ((TimeMoment) other).time;
    }

    @Override
    public int hashCode() {
        // Keeps only the low 32 bits of the time, which still agrees with equals.
        return (int) time;
    }

    @Override
    public String toString() {
        return timeText + ", isNow=" + isNow;
    }

    public RadarType getRadarType() {
        return api;
    }
}
