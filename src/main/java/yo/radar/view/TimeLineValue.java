/*
 * One point of the time line: its display label, whether it marks the current moment used as
 * anchor, its epoch time and its axis position.
 */
package yo.radar.view;

public class TimeLineValue {
    public String label;
    public boolean isNow;
    public final long timeMillis; // time in millis from epoch
    public final float position; // position in 0 .. 1 range

    public TimeLineValue(String label, boolean isNow, long timeMillis, float position) {
        this.label = label;
        this.isNow = isNow;
        this.timeMillis = timeMillis;
        this.position = position;
    }
}
