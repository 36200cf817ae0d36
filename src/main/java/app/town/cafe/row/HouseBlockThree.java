/*
 * Builds a house block with a basket house, a two-seat lounge bench, garden decor and fences, and
 * connects it to street life. doInit creates the parts and scales the bench and fence positions by
 * the vector scale. doStart then registers a gate, a door location and the bench with streetLife
 * and hands all of them to a BenchRouter. The public street field has to be set before doStart,
 * because both the gate and the router read it.
 */
package app.town.cafe.row;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

import app.core.Range;

public class HouseBlockThree extends LandscapePart {
    /**
     * Used both for the fence depth and, once scaled, as the router's baseZ, so people leaving the
     * door stop at the fence line.
     */
    private static int fenceZ = 860;
    public BasketHousePart house;
    public BenchPart bench;
    public Street street;
    public HouseBlockThreeGate gate;
    public DoorLocation doorLocation;
    public BenchRouter benchRouter;
    private StreetLife streetLife;

    public HouseBlockThree(StreetLife streetLife) {
        super(null);
        this.streetLife = streetLife;
    }

    @Override
    protected void doInit() {
        house = new BasketHousePart("first_line_house_3", 245);
        add(house);
        house.setVisible(getVisible());

        float vectorScale = getVectorScale();

        bench = new BenchPart("loungePlace", 245, 2);
        // Sets the bench's routing depth and its pseudo depth to the same scaled value.
        bench.setPseudoZ(bench.z = 929.0968f * vectorScale);
        bench.seatScreenY = 1106 * vectorScale;
        // Screen x span of the bench seats, scaled; at scale 1 it runs from 844 to 873.
        bench.screenXRange = new Range(844 * vectorScale, 873 * vectorScale);
        add(bench);

        add(new StaticObjectPart("bush2", 245));
        add(new PostboxPart("postbox", 245));
        add(new StaticObjectPart("grill", 245));
        add(new StaticObjectPart("pool", 245));
        add(new StaticObjectPart("thuya4", 245));
        add(new StaticObjectPart("thuya5", 245));
        add(new StaticObjectPart("thuya6", 245));

        LandscapePart fence;

        fence = new StaticObjectPart("fence6", 245);
        fence.setPseudoZ(fenceZ * vectorScale);
        add(fence);

        fence = new StaticObjectPart("fence7", 245);
        // This fence sits deeper than fences six and eight, which use fenceZ.
        fence.setPseudoZ(974 * vectorScale);
        add(fence);

        fence = new StaticObjectPart("fence8", 245);
        fence.setPseudoZ(fenceZ * vectorScale);
        add(fence);

        add(new StaticObjectPart("fence9", 245));
    }

    @Override
    protected void doStart() {
        // The gate reads house.door and street as it is built, so doInit must already have run.
        gate = new HouseBlockThreeGate(this, "area3");
        streetLife.addGateLocation(gate);

        doorLocation = new DoorLocation(streetLife, house.door, "area3.house.door");
        streetLife.addEntranceLocation(doorLocation);

        streetLife.addBench(bench);

        // The gate was registered above, but its createEnterScript uses benchRouter, so entries
        // only work from this line on.
        benchRouter = new BenchRouter(street, bench, doorLocation, gate, fenceZ * getVectorScale());
        benchRouter.attachHandlers();
    }
}
