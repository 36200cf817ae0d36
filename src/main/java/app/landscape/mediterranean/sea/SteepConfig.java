/*
 * An immutable set of bounds filled in by the constructor. xStart and xEnd always equal xMin and
 * xMax, and yMin and yMax give the channel's vertical range.
 */
package app.landscape.mediterranean.sea;

/**
 * A channel of the sea between the steeps, in vector units: boats cross it from xMin to xMax at
 * depths zMin to zMax, and its container is put before the clip insertBeforeName (on top when
 * null), so that the steep in front hides the boats. The cutter route is the same span.
 */
public class SteepConfig {
    public final float xMin;
    public final float xMax;
    public final float xStart;
    public final float xEnd;
    public final float yMin;
    public final float yMax;
    public final float zMin;
    public final float zMax;
    public final String insertBeforeName;

    public SteepConfig(float xMin, float xMax, float yMin, float yMax, float zMin, float zMax, String insertBeforeName) {
        this.xMin = xMin;
        this.xMax = xMax;
        // The cutter route fields are copies of the crossing bounds, not separate constructor
        // parameters.
        this.xStart = xMin;
        this.xEnd = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
        this.zMin = zMin;
        this.zMax = zMax;
        this.insertBeforeName = insertBeforeName;
    }
}
