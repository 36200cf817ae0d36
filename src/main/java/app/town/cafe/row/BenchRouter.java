/*
 * Moves townspeople between a house door, the bench in front of it and the block's street gate,
 * choosing among paths at random. attachHandlers installs exitHandler on the bench and
 * spawnHandler on the door location, and the gate forwards arriving people to createEnterScript.
 * Scripts that use the door add listeners that set the shared doorBusy flag when they start and
 * clear it when they finish, and setBusy copies that flag onto the gate. A busy door sends
 * arrivals to the bench and sends people leaving a seat along the street instead of back inside.
 * Routes that end on the street call walkToRandomGate so the person keeps walking elsewhere.
 */
package app.town.cafe.row;

import java.util.ArrayList;

import app.core.DebugLog;
import app.core.script.Script;
import app.core.script.ScriptGroup;

import rs.lib.mp.event.Event;

import yo.lib.gl.town.bench.BenchLocation;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.house.Door;
import yo.lib.gl.town.man.DoorScript;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.street.DoorLocation;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.MenController;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetLocation;

public class BenchRouter {
    public Street street;
    public BenchPart bench;
    public DoorLocation doorLocation;
    public GateLocation gate;
    /**
     * Depth of the fence line, given by the house blocks as fenceZ times the vector scale, for
     * example 860 at scale 1; door exits land at this depth and wander routes start just beyond
     * it.
     */
    private float baseZ;
    /**
     * Set and cleared by the start and finish listeners on door scripts; read by exitHandler,
     * createEnterScript and spawnHandler when choosing a path.
     */
    private boolean doorBusy;
    private BenchPart.ExitHandler exitHandler = new BenchPart.ExitHandler() {
        @Override
        public void onExit(BenchSeat seat, Man man) {
            // Half the time, and only while the door is free, the person walks back to the door
            // and goes inside; otherwise they walk past the door out to the street and then on to
            // a gate.
            man.runScript(Math.random() < 0.5 && !doorBusy ? createSeatExitRoute(seat) : createDoorRoute(seat));
        }
    };
    private DoorLocation.SpawnHandler spawnHandler = new DoorLocation.SpawnHandler() {
        @Override
        public void handleSpawn(DoorLocation location, Man man) {
            // Only logs; the spawn still goes ahead.
            if (doorBusy) {
                DebugLog.logSevere("Door is busy");
            }

            // The person appears at the door before a route is chosen, so either route starts from
            // the doorway.
            doorLocation.door.spawnMan(man);

            Script route;

            // The seat is reserved before createSeatSequence is called because that method reads
            // the person from seat.man; this needs canSitFront, a usable bench with a free seat
            // and a 50% draw.
            if (man.canSitFront && bench.isGoodCondition() && bench.haveVacantSeat() && Math.random() < 0.5) {
                BenchSeat seat = bench.reserveSeat(man);
                route = createSeatSequence(seat);
            } else {
                route = createDoorExitScript(man);
            }

            // These listeners cover the whole route, so with a seat sequence the door counts as
            // busy until the person reaches the seat.
            route.onStartSignal.addListener((Event e) -> {
                setBusy(true);
            });

            route.onFinishSignal.addListener((Event e) -> {
                setBusy(false);
            });

            man.runScript(route);
        }
    };

    public BenchRouter(Street street, BenchPart bench, DoorLocation doorLocation, GateLocation gate, float baseZ) {
        this.street = street;
        this.bench = bench;
        this.doorLocation = doorLocation;
        this.gate = gate;
        this.baseZ = baseZ;
    }

    /**
     * Waypoints: a random depth between baseZ+20 and baseZ+40 (880 to 900 when baseZ is 860), then
     * the seat's x, then one unit in front of the bench, then the seat. It starts from wherever
     * the person is standing.
     */
    private ManRouteScript createWanderRoute(BenchSeat seat) {
        Man man = seat.man;

        ArrayList<StreetLocation> locations = new ArrayList<>();

        StreetLocation l;

        l = new StreetLocation();
        l.z = (float) (baseZ + 20 + Math.random() * 20);
        locations.add(l);

        l = new StreetLocation();
        l.x = seat.getX();
        locations.add(l);

        l = new StreetLocation();
        l.z = bench.z - 1;
        locations.add(l);

        locations.add(new BenchLocation(null, seat));

        ManRouteScript route = new ManRouteScript(man, locations);
        route.startFromCurrentLocation = true;
        return route;
    }

    /**
     * Steps off the seat to two units in front of the bench, walks to a point near the door, then
     * to a random depth on the street. It has no busy listeners because it never goes through the
     * door. If it finishes without being cancelled, the person is sent on to a gate.
     */
    private ManRouteScript createDoorRoute(BenchSeat seat) {
        Man man = seat.man;
        Door door = doorLocation.door;

        ArrayList<StreetLocation> locations = new ArrayList<>();

        StreetLocation l;

        l = new StreetLocation();
        l.x = seat.getX();
        l.z = bench.z;
        locations.add(l);

        l = new StreetLocation();
        l.x = seat.getX();
        l.z = bench.z - 2;
        locations.add(l);

        l = new StreetLocation();
        // Spreads the target by up to enterRadius to either side of the door point; for example,
        // enterRadius 10 and a random value of 0.3 give an offset of 10*2*0.2 = +4.
        l.x = (float) (door.enterScreenPoint.getX() + door.enterRadius * 2 * (0.5 - Math.random()));
        locations.add(l);

        l = new StreetLocation();
        l.road = street;
        l.z = street.randomiseZ();
        locations.add(l);

        ManRouteScript route = new ManRouteScript(man, locations);
        route.onFinishCallback = script -> {
            // A cancelled route stops here and does not start a gate walk.
            if (script.isCancelled()) return;
            walkToRandomGate(man);
        };

        return route;
    }

    /**
     * Adds the door script first and the walk to the seat second, so the person comes out of the
     * door and then sits down.
     */
    private ScriptGroup createSeatSequence(BenchSeat seat) {
        if (doorBusy) {
            DebugLog.logSevere("Door is busy");
        }

        Man man = seat.man;

        ScriptGroup sequence = new ScriptGroup();

        DoorScript door = new DoorScript(man, doorLocation);
        door.direction = 4;
        // Brings the person out of the door at the bench's depth, so the next walk only has to
        // change x.
        door.z2 = bench.z;
        door.onStartSignal.addListener((Event e) -> {
            setBusy(true);
        });
        door.onFinishSignal.addListener((Event e) -> {
            setBusy(false);
        });
        sequence.add(door);

        ArrayList<StreetLocation> locations = new ArrayList<>();

        StreetLocation l;

        l = new StreetLocation();
        l.x = seat.getX();
        locations.add(l);

        locations.add(new BenchLocation(null, seat));

        ManRouteScript route = new ManRouteScript(man, locations);
        route.startFromCurrentLocation = true;
        sequence.add(route);

        return sequence;
    }

    /**
     * Replaces any handlers already set on the bench and the door location. Call this after
     * construction so that both events are routed here.
     */
    public void attachHandlers() {
        bench.exitHandler = exitHandler;
        doorLocation.spawnHandler = spawnHandler;
    }

    // A busy door sends the man to the bench instead, when the bench is usable and has a vacant seat
    public Script createEnterScript(Man man) {
        // When the door is busy, this branch ignores canSitFront and the coin toss and only needs
        // a usable bench with a free seat.
        if (
                bench.isGoodCondition() && bench.haveVacantSeat() &&
                        ((man.canSitFront && Math.random() < 0.5) || doorBusy)) {
            // The seat is reserved first because createWanderRoute reads the person from seat.man.
            BenchSeat seat = bench.reserveSeat(man);
            return createWanderRoute(seat);
        } else {
            return createDoorEnterScript(man);
        }
    }

    /**
     * Uses the same first three waypoints as createDoorRoute but stops at the door point. Once it
     * finishes without being cancelled, a direction-3 DoorScript takes the person inside, the same
     * direction that createDoorEnterScript uses. The door is marked busy during the walk so that
     * no one else is routed through it.
     */
    private ManRouteScript createSeatExitRoute(BenchSeat seat) {
        if (doorBusy) {
            DebugLog.logSevere("Door is busy");
        }

        Man man = seat.man;

        ArrayList<StreetLocation> locations = new ArrayList<>();

        StreetLocation l;

        l = new StreetLocation();
        l.x = seat.getX();
        l.z = bench.z;
        locations.add(l);

        l = new StreetLocation();
        l.x = seat.getX();
        l.z = bench.z - 2;
        locations.add(l);

        Door door = doorLocation.door;
        l = new StreetLocation();
        l.x = (float) (door.enterScreenPoint.getX() + door.enterRadius * 2 * (0.5 - Math.random()));
        locations.add(l);

        ManRouteScript route = new ManRouteScript(man, locations);
        route.onFinishCallback = script -> {
            if (script.isCancelled()) return;
            DoorScript door1 = new DoorScript(man, doorLocation);
            door1.direction = 3;
            man.runScript(door1);
        };

        route.onStartSignal.addListener((Event e) -> {
            setBusy(true);
        });

        route.onFinishSignal.addListener((Event e) -> {
            setBusy(false);
        });

        return route;
    }

    private DoorScript createDoorEnterScript(Man man) {
        if (doorBusy) {
            DebugLog.logSevere("Door is busy");
        }

        DoorScript route = new DoorScript(man, doorLocation);
        route.direction = 3;
        route.onStartSignal.addListener((Event e) -> {
            setBusy(true);
        });

        route.onFinishSignal.addListener((Event e) -> {
            setBusy(false);
        });

        return route;
    }

    /**
     * Asks the street's controller for a route end chosen against this block's gate, logs if it
     * returns the gate itself, and then builds the route with the gate as the first argument and
     * that location as the second.
     */
    private void walkToRandomGate(Man man) {
        MenController controller = man.getStreetLife().getMenController();
        GateLocation finish = gate;
        StreetLocation start = controller.randomiseRouteFinish(man, finish);

        if (start == finish) {
            DebugLog.logSevere("start == finish");
        }

        ArrayList<StreetLocation> route = new ArrayList<>();
        controller.getRouter().buildRoute(finish, start, route);
        man.runScript(new ManRouteScript(man, route));
    }

    /**
     * Brings the person out of the door at baseZ. If the script finishes without being cancelled,
     * it clears the busy flag and sends the person on to a random gate.
     */
    private Script createDoorExitScript(Man man) {
        if (doorBusy) {
            DebugLog.logSevere("Door is busy");
        }

        DoorScript route = new DoorScript(man, doorLocation);
        route.direction = 4;
        route.z2 = baseZ;
        route.onStartSignal.addListener((Event e) -> {
            setBusy(true);
        });

        route.onFinishSignal.addListener((Event e) -> {
            if (((Script.ScriptEvent) e).script.isCancelled()) return;
            setBusy(false);
            walkToRandomGate(man);
        });

        return route;
    }

    /**
     * Copies the door state onto the gate.
     */
    private void applyBusyState() {
        boolean isBusy = doorBusy;
        gate.setBusy(isBusy);
    }

    private void setBusy(boolean busy) {
        // Returns when nothing changed, so the gate is only updated on a real change.
        if (doorBusy == busy) return;
        doorBusy = busy;
        applyBusyState();
    }
}
