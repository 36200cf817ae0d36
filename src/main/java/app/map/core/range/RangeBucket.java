/*
 * Collects TimeRange objects in the order they are added and resolves a position against them. The
 * first matching range wins, so where two ranges share an end point the one added earlier decides.
 */
package app.map.core.range;

import java.util.ArrayList;
import java.util.List;

/**
 * The timeline ranges that overlap one weather cell; turns a timeline position into a time.
 */
public final class RangeBucket {
    private final List<TimeRange> ranges = new ArrayList<>();

    public void add(TimeRange range) {
        ranges.add(range);
    }

    /** Time at the position from the first range holding it, or -1 when none does. */
    public long getTimeAt(float position) {
        for (TimeRange range : ranges) {
            if (range.contains(position)) {
                return range.getTimeAt(position);
            }
        }
        return -1L;
    }
}
