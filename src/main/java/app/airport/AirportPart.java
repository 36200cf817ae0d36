/*
 * Assembles the airport scenery from a static runway object, a cars layer and a planes layer. Both
 * layers sit at vector Y 865, and the planes layer stays reachable through a getter so callers can
 * spawn planes on demand.
 */
package app.airport;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;

public class AirportPart extends LandscapePart {

    private final PlanesPart planes;
    public AirportPart() {
        StaticObjectPart runwayPart = new StaticObjectPart("runaway_mc", 200);
        add(runwayPart);

        LandscapePart cars = new CarsPart("cars", "ground_mc");
        cars.vectorY = 865;
        add(cars);

        planes = new PlanesPart("planes", "ground_mc");
        planes.vectorY = 865;
        add(planes);
    }

    public PlanesPart getPlanes() {
        return planes;
    }
}
