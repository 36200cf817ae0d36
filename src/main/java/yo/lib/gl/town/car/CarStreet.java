/*
 * A street that owns its lanes: the constructor points each lane back at this street, and scaling
 * the street scales every lane too.
 */
package yo.lib.gl.town.car;

import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLane;

/**
 * A street with traffic lanes for cars.
 */
public class CarStreet extends Street {
    public final StreetLane[] lanes;

    public CarStreet(float x1, float x2, float z1, float z2, StreetLane[] lanes) {
        super(x1, x2, z1, z2);
        this.lanes = lanes;
        for (StreetLane lane : lanes) lane.street = this;
    }

    @Override
    public void scale(float s) {
        super.scale(s);
        for (StreetLane lane : lanes) lane.scale(s);
    }
}
