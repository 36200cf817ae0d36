/*
 * A street location is a plain holder whose fields callers fill in. The router reads its road,
 * lane, x and z, and it builds its own avenue points from bare instances. The script and
 * reservation hooks do nothing here. A plain location therefore has no entry or exit script, and
 * any number of men can share it.
 */
package yo.lib.gl.town.street;

import app.core.script.Script;

import yo.lib.gl.town.man.Man;

/**
 * A place on the street map: a road (or a lane of a car street) and a point on it. NaN coordinates
 * and direction 0 are not set. anchor 1 or 2 marks the x1 or the x2 end of a street, where people
 * come and go.
 */
public class StreetLocation {
    public String id;
    public Road road;
    public StreetLane lane;
    public float x = Float.NaN;
    public float y = Float.NaN;
    public float z = Float.NaN;
    public int direction = 0;
    public int anchor = 0;

    public StreetLocation() {
    }

    /**
     * The script that takes the man in when his route ends here, or null.
     */
    public Script createEnterScript(Man man) {
        return null;
    }

    /**
     * The script that brings the man out when his route starts here, or null; x is where he heads.
     */
    public Script createExitScript(Man man, float x) {
        return null;
    }

    /**
     * Called when a man is bound for this location, so that it is not given to another.
     */
    public void reserve() {
    }

    public void release() {
    }

    @Override
    public String toString() {
        return "StreetLocation, id=" + id + ", x=" + x + ", z=" + z;
    }
}
