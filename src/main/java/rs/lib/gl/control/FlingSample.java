/*
 * One timed pointer sample: time and point never change, while distance and duration start at 0
 * for the caller to set.
 */
package rs.lib.gl.control;

import rs.lib.mp.display.Point2;

/**
 * One pointer position of a fling, with the distance and time since the sample before it.
 */
public class FlingSample {
    public final long time;
    public final Point2 point;
    public float distance = 0;
    public long duration = 0;

    public FlingSample(long time, Point2 point) {
        this.time = time;
        this.point = point;
    }
}
