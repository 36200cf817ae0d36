/*
 * Keeps the number of walking men near a target, maxMenCount times the current density, driven by
 * the stage ticker. start fills the gap at once with men placed mid-street. Then a timer, whose
 * delay shrinks as density grows, sends one arrival at a time while the count is under target.
 * Each spawn picks a start and creates a random man. A gate or a car ride may then take him;
 * otherwise he runs a route the router builds to a randomly chosen finish. The same finish choice
 * serves gates and sendAway.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.man.CarRideToDoorScript;
import yo.lib.gl.town.man.ClassicManFactory;
import yo.lib.gl.town.man.Gentleman;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;

/**
 * Keeps the streets peopled: as many men as the hour's density of maxMenCount walk between the
 * street ends, the gates of the houses and the cafe. At start the streets are filled at once; then
 * newcomers arrive one by one from entrances.
 */
public class MenController {
    /**
     * These are the bounds of the spawn delay in milliseconds, before it is divided by density.
     */
    private static final float MIN_SPAWN_DELAY = 1500;
    private static final float MAX_SPAWN_DELAY = 6000;

    protected final StreetLife myHost;
    protected final ClassicManFactory myFactory;
    public final MenDensityController densityController;
    private final StreetRouter myRouter;
    /**
     * This is the target at full density; findExpectedCount scales it.
     */
    public int maxMenCount = 12;
    /**
     * The list holds the men this controller created. Disposed ones are pruned only when
     * getMenCount runs.
     */
    private final ArrayList<Man> myMen = new ArrayList<>();
    /**
     * -1 means not scheduled, so tick ignores the ticker until start sets a delay.
     */
    private float mySpawnTimer = -1;
    private Ticker myTicker;

    private final Listener<Event> onTick = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            tick(myTicker.frameDelta);
        }
    };

    public MenController(StreetLife streetLife) {
        myHost = streetLife;
        myFactory = new ClassicManFactory(new CreatureContext(streetLife));
        densityController = new MenDensityController(streetLife.stageModel);
        myRouter = new StreetRouter(streetLife);
    }

    public ClassicManFactory getFactory() {
        return myFactory;
    }

    public StreetRouter getRouter() {
        return myRouter;
    }

    public MenDensityController getDensityController() {
        return densityController;
    }

    public void start() {
        myTicker = myHost.stageModel.ticker;
        myTicker.onTick.add(onTick);
        saturate();
        scheduleSpawn();
    }

    public void dispose() {
        if (myTicker != null) myTicker.onTick.remove(onTick);
        myTicker = null;
        // Only the list is cleared. StreetLife disposes the men when it clears its actors after
        // this on detach.
        myMen.clear();
        myFactory.dispose();
    }

    private int findExpectedCount() {
        // For example, 12 at density 0.3 gives 3.6, which rounds to 4 men.
        return Math.round(maxMenCount * densityController.findCurrentDensity());
    }

    /**
     * Men present, not counting those who are gone.
     */
    public int getMenCount() {
        // The loop walks backwards so that removing an entry does not shift ones still to be
        // checked.
        for (int i = myMen.size() - 1; i >= 0; i--) {
            if (myMen.get(i).isDisposed()) myMen.remove(i);
        }
        return myMen.size();
    }

    /**
     * Fills the streets up to the expected count with men already on their way.
     */
    public void saturate() {
        if (!StreetLife.SPAWN) return;
        if (myHost.manStreetIndices.isEmpty()) return;
        // When more men exist than expected, the gap is negative and the loop runs zero times;
        // nobody is removed.
        int n = findExpectedCount() - getMenCount();
        // spawn(false) starts men at random mid-street points rather than at entrances.
        for (int i = 0; i < n; i++) spawn(false);
    }

    private void scheduleSpawn() {
        // Density is floored at 0.1 so the delay stays finite. For example, a base of 3000 ms
        // gives 6000 ms at density 0.5 and 30000 ms at density 0.
        float density = Math.max(0.1f, densityController.findCurrentDensity());
        mySpawnTimer = (float) ((MIN_SPAWN_DELAY + (MAX_SPAWN_DELAY - MIN_SPAWN_DELAY) * Math.random()) / density);
    }

    private void tick(long deltaMs) {
        if (mySpawnTimer == -1) return;
        mySpawnTimer -= deltaMs;
        if (mySpawnTimer > 0) return;
        // A new delay is set whether or not someone spawned, so the count is checked again
        // regularly.
        if (StreetLife.SPAWN && getMenCount() < findExpectedCount()) spawn(true);
        scheduleSpawn();
    }

    /**
     * Sends a new man: an arrival (firstTry) comes in at an entrance, otherwise he is already
     * somewhere on a street.
     */
    public Man spawn(boolean firstTry) {
        // With no people's streets there is nowhere to walk, and randomiseStreet would have no
        // index to pick.
        if (myHost.manStreetIndices.isEmpty()) return null;
        StreetLocation start;
        if (firstTry) {
            start = randomiseEntrance();
            if (start == null) return null;
        } else {
            start = randomiseStreetLocation(randomiseStreet());
        }
        Man man = createRandomMan();
        // The man is counted before any branch, so one who leaves by car or through a gate still
        // counts until he is disposed.
        myMen.add(man);
        // Only an arrival at a street door can ride; tryCarRide makes the rest of the choice.
        if (firstTry && start instanceof StreetDoorLocation && tryCarRide(man, (StreetDoorLocation) start)) {
            return man;
        }
        // A gate start hands the man over through selectStreetLocation, and no route is built
        // here.
        if (start instanceof GateLocation) {
            man.selectStreetLocation(start);
            return man;
        }
        StreetLocation finish = doRandomiseRouteFinish(man, start, firstTry);
        ManRouteScript script = new ManRouteScript(man, myRouter.buildRoute(start, finish));
        man.runScript(script);
        return man;
    }

    /**
     * Now and then a man leaves his house by car: he comes out of the door and a car of the street
     * in front picks him up.
     */
    private boolean tryCarRide(Man man, StreetDoorLocation door) {
        CarStreet carStreet = door.carStreet;
        // The ride needs a car street in front, a free door and a cars controller. The
        // getCarsController call also creates that controller on first use.
        if (carStreet == null || door.isBusy() || myHost.getCarsController() == null) return false;
        // Only adults ride, and only about one in ten of them, since any roll above 0.1 refuses.
        if (!ClassicManFactory.isOfType(man, ClassicManFactory.ADULT) || Math.random() > 0.1) return false;
        // He is put on the street at the door's point before the ride script runs.
        if (!myHost.isChild(man)) myHost.addActor(man);
        man.setWorldX(door.x);
        man.setWorldZ(door.z);
        man.runScript(new CarRideToDoorScript(man, door, CarRideToDoorScript.AWAY));
        return true;
    }

    public Man createRandomMan() {
        return randomise(-1);
    }

    public Man randomise(int type) {
        return doRandomiseMan(type);
    }

    protected Man doRandomiseMan(int type) {
        Man man = null;
        if (type == -1) {
            man = rollSurpriseMan();
            // When no surprise man is rolled, the type allows children only in daytime hours.
            if (man == null) type = isKidsCondition() ? ClassicManFactory.ANYONE : ClassicManFactory.NO_KIDS;
        }
        // An explicit type skips the surprise roll.
        if (man == null) man = myFactory.createForType(type);
        // Surprise men are randomised too.
        man.randomise();
        return man;
    }

    /**
     * Children are out in the daytime only.
     */
    protected boolean isKidsCondition() {
        float hour = myHost.stageModel.moment.getLocalRealHour();
        // Hour 8.0 counts and 21.0 does not, so 20.99 still allows children.
        return hour >= 8 && hour < 21;
    }

    /**
     * A rare man in costume, on the days that call for one, or null.
     */
    protected Man rollSurpriseMan() {
        YoStageModel stageModel = myHost.stageModel;
        if (!stageModel.haveFun()) return null;
        // While garlands show there is a 5% chance of this costume; otherwise a bear has a 0.3%
        // chance.
        if (stageModel.newYearMonitor != null && stageModel.newYearMonitor.toShowGarlands() && Math.random() < 0.05) {
            Man man = myFactory.createMan("moroz");
            man.role = Gentleman.MOROZ;
            return man;
        }
        if (Math.random() < 0.003) return myFactory.createForType(ClassicManFactory.BEAR);
        return null;
    }

    public StreetLocation randomiseRouteFinish(Man man, StreetLocation start) {
        return doRandomiseRouteFinish(man, start, false);
    }

    /**
     * Where the man goes: the cafe when it is open and has a free chair for him, a free gate, or
     * away along a street. Newcomers (arrival) go to a gate more often.
     */
    protected StreetLocation doRandomiseRouteFinish(Man man, StreetLocation location, boolean arrival) {
        Cafe cafe = myHost.getCafe();
        // Every cafe condition must hold, and even then only half the time. The density check
        // keeps the cafe from filling past its expected level.
        if (cafe != null && man.canSitFront && cafe.isOpen() && cafe.isGoodWeather() && cafe.findDensity() < cafe.findCurrentExpectedDensity() && Math.random() < 0.5) {
            CafeChairLocation chair = cafe.randomiseChair(true);
            // A chair equal to the start would make an empty walk, so it is refused and the choice
            // falls through.
            if (chair != null && chair != location) return chair;
        }
        // Arrivals go to a gate 60% of the time and others 40%. With no free gate, a street end is
        // used.
        if (Math.random() < (arrival ? 0.6 : 0.4)) {
            GateLocation gate = myHost.randomiseGate(location);
            if (gate != null) return gate;
        }
        // He leaves by an end of the people's street he is on, or of a random one when he is on a
        // car street or on none.
        return randomiseStreetEntrance(myHost.getStreetOf(location, randomiseStreet()));
    }

    /**
     * The man walks from where he is to a place picked for him.
     */
    public void sendAway(Man man) {
        StreetLocation start = new StreetLocation();
        start.x = man.getWorldX();
        start.z = man.getWorldZ();
        // A standing man carries no location, so the road is looked up from his current x and z.
        start.road = myRouter.findStreet(start);
        StreetLocation finish = randomiseRouteFinish(man, start);
        ManRouteScript script = new ManRouteScript(man, myRouter.buildRoute(start, finish));
        script.startFromCurrentLocation = true;
        man.runScript(script);
    }

    public ArrayList<StreetLocation> randomiseRoute(StreetLocation start, StreetLocation finish) {
        return myRouter.buildRoute(start, finish);
    }

    public Street randomiseStreet() {
        List<Integer> indices = myHost.manStreetIndices;
        // This is a uniform pick among people's streets; the index list must not be empty.
        return myHost.streets.get(indices.get((int) (Math.random() * indices.size())));
    }

    /**
     * A random entrance: a gate registered as an entrance, or a street end.
     */
    public StreetLocation randomiseEntrance() {
        List<GateLocation> entrances = myHost.getEntranceLocations();
        // A registered entrance is picked 30% of the time. If the picked one is busy there is no
        // second try, and a street end is used.
        if (!entrances.isEmpty() && Math.random() < 0.3) {
            GateLocation gate = entrances.get((int) (Math.random() * entrances.size()));
            if (!gate.isBusy()) return gate;
        }
        return randomiseStreetEntrance(randomiseStreet());
    }

    public StreetLocation randomiseStreetEntrance(Street street) {
        return randomiseStreetEntrance(street, Math.random() < 0.5 ? 1 : 2);
    }

    /**
     * A point just beyond the x1 (side 1) or the x2 (side 2) end of the street, facing into it.
     */
    public StreetLocation randomiseStreetEntrance(Street street, int side) {
        // The margin is 40 vector units. For example, x1 = 0 at scale 2 puts side 1 at x = -80.
        float margin = 40 * myHost.getVectorScale();
        StreetLocation location = new StreetLocation();
        location.road = street;
        location.anchor = side;
        location.x = side == 1 ? street.x1 - margin : street.x2 + margin;
        location.z = street.randomiseZ();
        location.direction = side == 1 ? 2 : 1;
        return location;
    }

    public StreetLocation randomiseStreetLocation(Street street) {
        StreetLocation location = new StreetLocation();
        location.road = street;
        // Unlike an entrance, this location has no anchor, and its x lies between the street's
        // ends.
        location.x = street.randomiseX();
        location.z = street.randomiseZ();
        location.direction = Math.random() < 0.5 ? 1 : 2;
        return location;
    }
}
