/*
 * Holds one span of the timeline with the moments at its ends and turns positions inside it into
 * times by linear interpolation. start and end are public and set from outside, and getTimeAt
 * reads both moments.
 */
package app.map.core.range;

import radar.tile.TimeMoment;

/**
 * The stretch of the radar timeline (0 to 1) between two neighbouring moments.
 */
public final class TimeRange {
    public float start;
    public float end;
    public TimeMoment startMoment;
    public TimeMoment endMoment;

    /** True when this range and from..to share at least one point. */
    public boolean intersects(float from, float to) {
        return start <= to && from <= end;
    }

    public boolean contains(float position) {
        return start <= position && position <= end;
    }

    /** The time at a timeline position inside this range, linear between the two moments. */
    public long getTimeAt(float position) {
        long startTime = startMoment.getTime();
        // A zero-width range would divide by zero, so it gives the start time.
        if (end == start) {
            return startTime;
        }
        // E.g. start 0.2, end 0.4 with times 1000 and 3000: position 0.3 gives 1000 + round(0.5 ×
        // 2000) = 2000.
        return startTime + Math.round((position - start) / (end - start) * (endMoment.getTime() - startTime));
    }
}
