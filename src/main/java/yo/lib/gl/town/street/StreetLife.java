/*
 * Owns the street map, the list of actors and the places, and creates and runs the controllers.
 * initMap scales the roads and sorts them into avenues and indexed streets, split into car streets
 * and people's streets. addActor puts an actor in the content container and hooks its screen
 * placement and its disposal. Each tick the container is resorted when any actor's depth has
 * changed. Controllers are created lazily and started on attach once the armatures exist. On
 * detach they are disposed in order and all actors are cleared.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.core.FlingPhysics;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.actor.ActorEvent;
import rs.lib.gl.actor.ActorHandler;
import rs.lib.gl.actor.ZOrderSorter;
import rs.lib.gl.armature.ArmatureFactoryCollection;
import rs.lib.gl.sprite.SpriteTree;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.StreetBenchPart;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.creature.CreatureContext;
import yo.lib.gl.town.train.PassengerTrain;
import yo.lib.gl.town.vehicle.StreetVehicle;
import yo.lib.gl.town.waitarea.WaitArea;

/**
 * The life of a town's streets: the street map (streets, car streets and avenues with their
 * crossings, in vector units, scaled by initMap), the actors on it, the places people go (gates,
 * entrances, benches, wait areas, the cafe) and the controllers that send people, cars, motorbikes,
 * cats, bikes and ghosts along it. The actors' art and armatures come from the subclass's preload.
 * Actors are kept in depth order: the farther (greater world z), the more behind.
 */
public class StreetLife extends LandscapePart {
    /**
     * SPAWN stops men from being spawned and their controller from starting. SPAWN_CARS is checked
     * by the motorbikes controller.
     */
    public static boolean SPAWN = true;
    public static boolean SPAWN_CARS = true;

    public List<Road> roads = new ArrayList<>();
    public List<Intersection> intersections = new ArrayList<>();
    public final List<Street> streets = new ArrayList<>();
    public final List<Avenue> avenues = new ArrayList<>();
    /**
     * These are indices into streets, not street objects: a car street goes to carStreetIndices
     * and any other street to manStreetIndices.
     */
    public final List<Integer> carStreetIndices = new ArrayList<>();
    public final List<Integer> manStreetIndices = new ArrayList<>();
    public final List<BenchPart> benches = new ArrayList<>();
    public final List<StreetBenchPart> streetBenches = new ArrayList<>();
    public final List<WaitArea> waitAreas = new ArrayList<>();

    /**
     * The projector turns screen y into depth for doors and depth into screen y for actors. It may
     * be null, and then actors sit at their world y.
     */
    public FlingPhysics projector;
    /**
     * Depth at which sounds of the street play at their own volume; farther ones are quieter.
     */
    public float identityVolumeZ = Float.NaN;
    /**
     * 1 where traffic keeps to the left.
     */
    public int countryTrafficSide = 0;

    /**
     * While the armature collection is null, life does not start on attach and the car and
     * motorbike controllers are not created.
     */
    protected SpriteTree myActorsSpriteTree;
    protected ArmatureFactoryCollection myArmatureFactoryCollection;

    private CreatureContext myCreatureContext;
    private MenController myMenController;
    private CarsController myCarsController;
    private MotorbikesController myMotorbikesController;
    private GhostsController myGhostsController;
    private CatsController myCatsController;
    private BikesController myBikesController;
    /**
     * These flags are kept apart from the controller fields because a doCreate method may return
     * null; the flag stops the creation from being retried on every get.
     */
    private boolean myIsLifeStarted = false;
    private boolean myAreCarsCreated = false;
    private boolean myAreMotorbikesCreated = false;
    private boolean myAreGhostsCreated = false;

    /**
     * The roads already scaled are remembered, so calling initMap again with the same roads does
     * not scale them twice.
     */
    private final ArrayList<Road> myScaledRoads = new ArrayList<>();
    private final ArrayList<Actor> myActors = new ArrayList<>();
    private final ArrayList<GateLocation> myGateLocations = new ArrayList<>();
    private final ArrayList<GateLocation> myEntranceLocations = new ArrayList<>();
    private final HashMap<String, StreetLocation> myLocations = new HashMap<>();
    private Cafe myCafe;

    /**
     * Places an actor of the street on screen: its height comes from its depth through the
     * projector, raised by its world y; people stand at their world x, while vehicles keep the
     * screen x they drive to. An actor that has left the street (into a door) is placed by its
     * new host.
     */
    private final ActorHandler myLocationTransform = new ActorHandler() {
        @Override
        public void handleActor(Actor actor) {
            if (!myActors.contains(actor)) return;
            // Vehicles set their own screen x, so only y is handled for them.
            if (!(actor instanceof StreetVehicle)) actor.setX(actor.getWorldX());
            float y = actor.getWorldY();
            float z = actor.getWorldZ();
            // A z of 0 or NaN skips the projection. For example, world y -10 with projectY 300
            // gives screen y 290.
            if (projector != null && z != 0 && !Float.isNaN(z)) y += projector.projectY(actor.getX(), z);
            actor.setY(y);
        }
    };

    /**
     * A disposed actor (a car gone off the street, a man gone into a door) leaves the street.
     */
    private final Listener<ActorEvent> onActorDisposed = new Listener<ActorEvent>() {
        @Override
        public void onEvent(ActorEvent event) {
            removeActor(event.actor);
        }
    };

    private final Listener<Event> onTick = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            updateZOrder();
        }
    };

    public StreetLife(String path) {
        super(path);
    }

    /**
     * Builds the map from the roads (vector units, scaled here once) and their crossings.
     */
    public void initMap(Road[] roads, Intersection[] intersections) {
        float s = getVectorScale();
        // The arrays are copied, so changing them later does not change the map.
        this.roads = new ArrayList<>(Arrays.asList(roads));
        this.intersections = new ArrayList<>(Arrays.asList(intersections));
        streets.clear();
        avenues.clear();
        carStreetIndices.clear();
        manStreetIndices.clear();
        // The lists are rebuilt on each call, but each road is scaled only once.
        for (Road road : roads) {
            if (!myScaledRoads.contains(road)) {
                road.scale(s);
                myScaledRoads.add(road);
            }
            if (road instanceof Street) {
                // The index is taken before the add, so it points at the street just added.
                int index = streets.size();
                streets.add((Street) road);
                if (road instanceof CarStreet) carStreetIndices.add(index);
                else manStreetIndices.add(index);
            } else if (road instanceof Avenue) {
                avenues.add((Avenue) road);
            }
        }
    }

    public SpriteTree getActorsSpriteTree() {
        return myActorsSpriteTree;
    }

    public ArmatureFactoryCollection getArmatureFactoryCollection() {
        return myArmatureFactoryCollection;
    }

    public CreatureContext getCreatureContext() {
        if (myCreatureContext == null) myCreatureContext = new CreatureContext(this);
        return myCreatureContext;
    }

    // Actors

    public void addActor(Actor actor) {
        DisplayObjectContainer container = getContentContainer();
        // A known actor whose parent changed is put back in the container; the rest runs once per
        // actor.
        if (actor.parent != container) container.addChild(actor);
        if (myActors.contains(actor)) return;
        myActors.add(actor);
        actor.onDisposed.add(onActorDisposed);
        actor.setLocationTransform(myLocationTransform);
        // pseudoZ is the depth last used for sorting; updateZOrder resorts when an actor's depth
        // differs from it.
        actor.pseudoZ = actor.getWorldZ();
        // The cars controller hears of each car added and removed.
        if (actor instanceof Car && myCarsController != null) myCarsController.afterAdded((Car) actor);
    }

    public void removeActor(Actor actor) {
        // The actor is always detached from its display parent, even when this street does not
        // know it; the rest runs only for known actors.
        if (actor.parent != null) actor.parent.removeChild(actor);
        if (!myActors.remove(actor)) return;
        actor.onDisposed.remove(onActorDisposed);
        if (actor instanceof Car && myCarsController != null) myCarsController.afterRemoved((Car) actor);
    }

    public boolean isChild(Actor actor) {
        // A known actor that has moved to another parent, such as into a door, does not count as a
        // child.
        return myActors.contains(actor) && actor.parent == getContentContainer();
    }

    public boolean haveActor(Actor actor) {
        return myActors.contains(actor);
    }

    public List<Actor> getActors() {
        return myActors;
    }

    /**
     * Disposes every actor of the street.
     */
    public void clear() {
        // The list is copied because removeActor changes it during the loop.
        ArrayList<Actor> actors = new ArrayList<>(myActors);
        for (Actor actor : actors) {
            removeActor(actor);
            // removeActor has already dropped the dispose listener, so disposing here does not
            // call removeActor again.
            if (!actor.isDisposed()) actor.dispose();
        }
    }

    private void updateZOrder() {
        int n = myActors.size();
        if (n == 0) return;
        boolean changed = false;
        for (int i = 0; i < n; i++) {
            Actor actor = myActors.get(i);
            float z = actor.getWorldZ();
            // Only a change of depth triggers a sort, and a sort runs at most once per tick.
            if (actor.pseudoZ != z) {
                actor.pseudoZ = z;
                changed = true;
            }
        }
        if (changed) ZOrderSorter.sortChildrenByZ(getContentContainer());
    }

    // Places

    public void addLocation(StreetLocation location) {
        // Locations without an id are not registered, and a repeated id replaces the earlier one.
        if (location.id != null) myLocations.put(location.id, location);
    }

    public StreetLocation getLocation(String id) {
        return myLocations.get(id);
    }

    public void addGateLocation(GateLocation location) {
        // Gates and entrances are separate lists: an entrance is not a walking target unless it is
        // also added as a gate.
        if (!myGateLocations.contains(location)) myGateLocations.add(location);
        addLocation(location);
    }

    public void addEntranceLocation(GateLocation location) {
        if (!myEntranceLocations.contains(location)) myEntranceLocations.add(location);
        addLocation(location);
    }

    public List<GateLocation> getGateLocations() {
        return myGateLocations;
    }

    public List<GateLocation> getEntranceLocations() {
        return myEntranceLocations;
    }

    public GateLocation randomiseGate() {
        return randomiseGate(null);
    }

    /**
     * A random gate that is not busy, other than except, or null.
     */
    public GateLocation randomiseGate(StreetLocation except) {
        // A fresh list of free gates is built on each call, so the pick is uniform among them.
        ArrayList<GateLocation> free = new ArrayList<>();
        for (GateLocation gate : myGateLocations) {
            if (gate != except && !gate.isBusy()) free.add(gate);
        }
        if (free.isEmpty()) return null;
        return free.get((int) (Math.random() * free.size()));
    }

    /**
     * The people's street of the location, or the fallback when it is on none.
     */
    public Street getStreetOf(StreetLocation location, Street fallback) {
        // This uses the men controller's router and creates that controller if needed.
        Street street = location == null ? null : getMenController().getRouter().findStreet(location);
        // Car streets are not walked, so they also give the fallback.
        if (street == null || street instanceof CarStreet) return fallback;
        return street;
    }

    public void addBench(BenchPart bench) {
        if (benches.contains(bench)) return;
        benches.add(bench);
        // A street bench sits in both lists, and removeBench takes it out of both.
        if (bench instanceof StreetBenchPart) streetBenches.add((StreetBenchPart) bench);
    }

    public void removeBench(BenchPart bench) {
        benches.remove(bench);
        streetBenches.remove(bench);
    }

    public boolean haveBench(BenchPart bench) {
        return benches.contains(bench);
    }

    public Cafe getCafe() {
        return myCafe;
    }

    public void setCafe(Cafe cafe) {
        if (myCafe == cafe) return;
        // A replaced cafe is disposed; setting the same cafe again does nothing.
        if (myCafe != null) myCafe.dispose();
        myCafe = cafe;
    }

    // Controllers

    public MenController getMenController() {
        // The controller is not created once the street is disposed; null is returned then.
        if (myMenController == null && !isDisposed) myMenController = doCreateMenController();
        return myMenController;
    }

    public CarsController getCarsController() {
        // Creation needs the armatures, so the controller stays null before they load. Once tried,
        // it is not retried until detach resets the flag.
        if (!myAreCarsCreated && !isDisposed && myArmatureFactoryCollection != null) {
            myAreCarsCreated = true;
            myCarsController = doCreateCarsController();
        }
        return myCarsController;
    }

    public MotorbikesController getMotorbikesController() {
        if (!myAreMotorbikesCreated && !isDisposed && myArmatureFactoryCollection != null) {
            myAreMotorbikesCreated = true;
            myMotorbikesController = doCreateMotorbikesController();
        }
        return myMotorbikesController;
    }

    public GhostsController getGhostsController() {
        if (!myAreGhostsCreated && !isDisposed) {
            myAreGhostsCreated = true;
            myGhostsController = doCreateGhostsController();
        }
        return myGhostsController;
    }

    protected MenController doCreateMenController() {
        return new MenController(this);
    }

    /**
     * None by default: a street with cars sets its own car factory.
     */
    protected CarsController doCreateCarsController() {
        return null;
    }

    protected MotorbikesController doCreateMotorbikesController() {
        // Motorbikes need car streets; without them this gives null, and the flag keeps it that
        // way until detach.
        if (carStreetIndices.isEmpty()) return null;
        return new MotorbikesController(this);
    }

    protected GhostsController doCreateGhostsController() {
        return null;
    }

    protected CatsController doCreateCatsController() {
        // Cats and bikes go on people's streets only.
        if (manStreetIndices.isEmpty()) return null;
        return new CatsController(this);
    }

    protected BikesController doCreateBikesController() {
        if (manStreetIndices.isEmpty()) return null;
        return new BikesController(this);
    }

    /**
     * Starts the life of the street once it is on stage.
     */
    @Override
    protected void doAfterAttach() {
        super.doAfterAttach();
        // Life starts once per attach and only after the armatures are loaded; an attach after a
        // detach starts it again.
        if (myIsLifeStarted || myArmatureFactoryCollection == null) return;
        myIsLifeStarted = true;
        // The z-order tick is hooked before the controllers start, so actors they add are sorted
        // from the next tick.
        stageModel.ticker.onTick.add(onTick);
        MenController men = getMenController();
        // Men start only while SPAWN is on, but the controller is still created.
        if (men != null && SPAWN) men.start();
        CarsController cars = getCarsController();
        if (cars != null) cars.start();
        MotorbikesController motorbikes = getMotorbikesController();
        if (motorbikes != null) motorbikes.start();
        GhostsController ghosts = getGhostsController();
        if (ghosts != null) ghosts.start();
        // Cats and bikes are created anew on each attach rather than through a lazy getter.
        myCatsController = doCreateCatsController();
        if (myCatsController != null) myCatsController.start();
        myBikesController = doCreateBikesController();
        if (myBikesController != null) myBikesController.start();
        if (myCafe != null) myCafe.attach();
    }

    /**
     * Stops the life of the street and takes its actors away.
     */
    @Override
    protected void doDetach() {
        // Only a started life is undone. The created flags are reset so the next attach builds new
        // controllers.
        if (myIsLifeStarted) {
            myIsLifeStarted = false;
            stageModel.ticker.onTick.remove(onTick);
            if (myCafe != null) myCafe.detach();
            if (myBikesController != null) myBikesController.dispose();
            myBikesController = null;
            if (myCatsController != null) myCatsController.dispose();
            myCatsController = null;
            if (myGhostsController != null) myGhostsController.dispose();
            myGhostsController = null;
            myAreGhostsCreated = false;
            if (myMotorbikesController != null) myMotorbikesController.dispose();
            myMotorbikesController = null;
            myAreMotorbikesCreated = false;
            if (myMenController != null) myMenController.dispose();
            myMenController = null;
            // Actors are cleared before the cars controller is disposed, so removeActor still
            // reports each car to it.
            clear();
            if (myCarsController != null) myCarsController.dispose();
            myCarsController = null;
            myAreCarsCreated = false;
        }
        super.doDetach();
    }

    @Override
    protected void doDispose() {
        // The cafe and the wait areas outlive detach, where the cafe is only detached; they are
        // disposed here.
        if (myCafe != null) myCafe.dispose();
        myCafe = null;
        for (WaitArea area : waitAreas) area.dispose();
        waitAreas.clear();
        super.doDispose();
    }

    /**
     * Before a passenger train stops, the people who wait for it board.
     */
    public void prepareForPassengerTrain() {
    }

    /**
     * A passenger train has stopped; its passengers get off.
     */
    public void onPassengerTrainArrived(PassengerTrain train) {
    }
}
