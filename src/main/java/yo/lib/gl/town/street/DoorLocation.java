/*
 * Turns a house door into a street gate and builds the scripts that take men through it. Going in
 * uses a plain door script. Coming out uses a street door script whose z2 comes from exitZ: a
 * random depth of the door's road, one unit in front of the door, or a depth of the first street.
 * When a man is picked to come out, selected hands him to spawnHandler. Otherwise it runs a group
 * of that exit script plus, when a men controller exists, a route from the exit point to a finish
 * the controller picks.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import app.core.script.Script;
import app.core.script.ScriptGroup;

import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.DoorScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;

/**
 * The door of a house as a gate of the street: people go in and come out through it. Its point is
 * in front of the door, at the depth of the door's enter point when the street has a projector. A
 * spawn handler, when set, takes over the men who come out.
 */
public class DoorLocation extends GateLocation {
    public interface SpawnHandler {
        void handleSpawn(DoorLocation location, Man man);
    }

    public final Door door;
    public SpawnHandler spawnHandler;
    protected final StreetLife myStreetLife;

    public DoorLocation(StreetLife streetLife, Door door, String id) {
        myStreetLife = streetLife;
        this.door = door;
        this.id = id;
        // The screen x of the enter point is used as world x as it is. z is set only when there is
        // a projector; otherwise exitZ tests it for NaN.
        x = door.enterScreenPoint.getX();
        if (streetLife.projector != null) {
            z = streetLife.projector.project(door.enterScreenPoint.getY());
        }
    }

    @Override
    public Script createEnterScript(Man man) {
        DoorScript script = new DoorScript(man, this);
        script.direction = 3;
        return script;
    }

    @Override
    public Script createExitScript(Man man, float x) {
        StreetDoorScript script = new StreetDoorScript(this, man);
        script.direction = 4;
        script.doorScript.z2 = exitZ();
        return script;
    }

    /**
     * The depth where a man coming out of the door stops to turn into the street.
     */
    protected float exitZ() {
        // An example of the last case: with no road and a door z of 50, he stops at 49, one unit
        // nearer the viewer. With no depth and no streets, 0 is used.
        if (road != null) return road.randomiseZ();
        return Float.isNaN(z) ? streetZ() : z - 1;
    }

    private float streetZ() {
        return myStreetLife.streets.isEmpty() ? 0 : myStreetLife.streets.get(0).randomiseZ();
    }

    /**
     * The man comes out of the door and walks to a place the men controller picks, unless a spawn
     * handler takes him.
     */
    @Override
    public void selected(Man man) {
        // A handler replaces everything below, the exit script included; nothing else is done for
        // the man here.
        if (spawnHandler != null) {
            spawnHandler.handleSpawn(this, man);
            return;
        }
        ScriptGroup group = new ScriptGroup();
        // exitZ is random, so it is computed once and shared by the exit script and the route's
        // start, so both agree on where he stands.
        float exitZ = exitZ();
        StreetDoorScript exitScript = new StreetDoorScript(this, man);
        exitScript.direction = 4;
        exitScript.doorScript.z2 = exitZ;
        group.add(exitScript);
        MenController controller = myStreetLife.getMenController();
        if (controller != null) {
            // The route starts where the exit script leaves him: the door's x and road at exitZ.
            StreetLocation start = new StreetLocation();
            start.road = road;
            start.x = x;
            start.z = exitZ;
            StreetLocation finish = controller.randomiseRouteFinish(man, start);
            ArrayList<StreetLocation> route = controller.getRouter().buildRoute(start, finish);
            ManRouteScript routeScript = new ManRouteScript(man, route);
            routeScript.startFromCurrentLocation = true;
            group.add(routeScript);
        }
        man.runScript(group);
    }
}
