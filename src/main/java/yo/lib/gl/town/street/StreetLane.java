/*
 * Describes one traffic lane of a car street by its direction and depth range. scale converts only
 * the depths, since a lane has no x of its own.
 */
package yo.lib.gl.town.street;

import java.util.List;

import yo.lib.gl.town.car.CarStreet;

/**
 * One lane of a car street: its traffic direction (1 to the left, 2 to the right), its depths and
 * the places where cars on it may stop (pois).
 */
public class StreetLane {
    public int direction;
    public float z1;
    public float z2;
    public CarStreet street;
    public List<StreetLocation> pois;

    public StreetLane(int direction, float z1, float z2) {
        this.direction = direction;
        this.z1 = z1;
        this.z2 = z2;
    }

    public void scale(float s) {
        z1 *= s;
        z2 *= s;
    }
}
