/*
 * Ties a door gate to the street in front of it. Its road is that street and its depth is that
 * street's z1, replacing any depth the projector gave.
 */
package yo.lib.gl.town.street;

import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.house.Door;

/**
 * A door that opens onto a street: its point is on the street's edge at the door, and cars of the
 * car street in front of it, when there is one, may stop there to bring or take people.
 */
public class StreetDoorLocation extends DoorLocation {
    public final CarStreet carStreet;

    public StreetDoorLocation(StreetLife streetLife, Door door, String id, Street street, CarStreet carStreet) {
        super(streetLife, door, id);
        this.carStreet = carStreet;
        road = street;
        z = street.z1;
    }
}
