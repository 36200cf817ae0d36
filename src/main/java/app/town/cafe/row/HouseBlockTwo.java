/*
 * Builds a house block with a garland smoke house, a two-seat bench, fences and a shadow, and
 * connects it to street life. doInit creates the parts and places the bench, the fences and the
 * shadow at depths scaled by the vector scale. doStart registers a gate, a door location and the
 * bench with streetLife, then builds a BenchRouter and attaches its handlers. The street field
 * must be set before doStart, because the gate and the router both read it.
 */
package app.town.cafe.row;

import app.core.Range;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.ShadowPart;
import yo.lib.gl.stage.landscape.parts.StaticObjectPart;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLife;

public class HouseBlockTwo extends LandscapePart {
    /**
     * Scaled, this gives both the fence depth and the router's baseZ.
     */
    private static int fenceZ = 860;
    public GarlandSmokeHousePart house;
    public BenchPart bench;
    public Street street;
    public HouseBlockTwoGate gate;
    public DoorLocation doorLocation;
    public BenchRouter benchRouter;
    private StreetLife streetLife;

    public HouseBlockTwo(StreetLife streetLife) {
        super(null);
        this.streetLife = streetLife;
    }

    @Override
    protected void doInit() {
        float vectorScale = getVectorScale();

        house = new GarlandSmokeHousePart("first_line_house_2", 245);
        add(house);
        house.setVisible(getVisible());

        bench = new BenchPart("bench1", 245, 2);
        // Sets the bench's routing depth and its pseudo depth to one scaled value.
        bench.setPseudoZ(bench.z = 930.0968f * vectorScale);
        bench.seatScreenY = 1101 * vectorScale;
        // Screen x span of the seats, for example 170 to 190 at scale 1.
        bench.screenXRange = new Range(170 * vectorScale, 190 * vectorScale);
        add(bench);

        LandscapePart fence;

        fence = new StaticObjectPart("fence2", 245);
        fence.setPseudoZ(fenceZ * vectorScale);
        add(fence);

        fence = new StaticObjectPart("fence3", 245);
        fence.setPseudoZ(fenceZ * vectorScale);
        add(fence);

        fence = new StaticObjectPart("fence4", 245);
        // This fence uses a deeper pseudo depth than fences two and three.
        fence.setPseudoZ(974 * vectorScale);
        add(fence);

        add(new StaticObjectPart("fence5", 245));

        LandscapePart shadow = new ShadowPart("shadow", 245);
        // The shadow is placed just in front of the fence line at fenceZ.
        shadow.setPseudoZ(852 * vectorScale);
        add(shadow);
    }

    @Override
    protected void doStart() {
        // The gate reads house.door and street, so this must run after doInit and after street has
        // been assigned.
        gate = new HouseBlockTwoGate(this, "area2");
        streetLife.addGateLocation(gate);

        doorLocation = new DoorLocation(streetLife, house.door, "area2.house.door");
        streetLife.addEntranceLocation(doorLocation);

        streetLife.addBench(bench);

        // The gate forwards entries to this router, so entries only work once it is assigned.
        benchRouter = new BenchRouter(street, bench, doorLocation, gate, fenceZ * getVectorScale());
        benchRouter.attachHandlers();
    }
}
