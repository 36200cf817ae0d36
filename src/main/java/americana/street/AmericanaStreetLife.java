/*
 * Lays out and populates the Americana town streets. doStart takes the sprite tree and armature
 * factories from the preload task, builds the fling projector and calls initMap with the fixed
 * roads and intersections. It then registers door locations and the cafe. Factory hooks supply a
 * car controller backed by AmericanaCarFactory, a ghost controller and the preload task. Debug
 * events seat a man, walk a man or spawn cars.
 */
package americana.street;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.FlingPhysics;
import app.core.DebugLog;

import app.halloween.AmericanaLandscape;
import app.halloween.AmericanaProjector;

import rs.lib.util.CoreUtils;

import rs.lib.mp.task.Task2;

import yo.lib.gl.stage.landscape.LandscapePoint;
import yo.lib.gl.town.bench.BenchPart;
import yo.lib.gl.town.bench.BenchSeat;
import yo.lib.gl.town.cafe.Cafe;
import yo.lib.gl.town.cafe.CafeChairLocation;
import yo.lib.gl.town.cafe.CafeTable;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManRouteScript;
import yo.lib.gl.town.street.Avenue;
import yo.lib.gl.town.street.CarsController;
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask;
import yo.lib.gl.town.street.GateLocation;
import yo.lib.gl.town.street.GhostsController;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.MotorbikesController;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

public class AmericanaStreetLife extends StreetLife {

	/**
	 * The CarStreet entries sit at positions 0 and 3, the same indices that addDoorLocations reads
	 * from streets and casts to CarStreet, so this order and those casts must stay in step.
	 */
	public Road[] roads = new Road[]{
			new CarStreet(0, 1200, 831, 810, new StreetLane[]{new StreetLane(1, 831, 831), new StreetLane(2, 800, 800)}),
			new Street(0, 1200, 852, 860),
			new Street(0, 1200, 975),
			new CarStreet(0, 1200, 1000, 1070, new StreetLane[]{new StreetLane(1, 1050, 1050), new StreetLane(2, 1000, 1000)}),
			new Street(0, 1200, 1085, 1095),
			new Avenue(403, 403, 25, 30, 1095, 860),
			new Avenue(790, 790, 25, 30, 1095, 860)
	};

	private final Intersection[] intersections = new Intersection[]{
			new Intersection(0, 0),
			new Intersection(1, 0),
			new Intersection(2, 0),
			new Intersection(3, 0),
			new Intersection(4, 0),
			new Intersection(0, 1),
			new Intersection(1, 1),
			new Intersection(2, 1),
			new Intersection(3, 1),
			new Intersection(4, 1)
	};
	/**
	 * Set by doCreatePreloadTask and cleared in doStart once its results are taken, so doDispose
	 * finds it non-null only when disposal comes before start.
	 */
	private ClassicTownActorsPreloadTask preloadTask;

	public AmericanaStreetLife(String landscapeId) {
		super(landscapeId);
	}

	/**
	 * Builds a cafe on streets index 1 with two tables of two chairs each. Every chair coordinate
	 * is multiplied by the vector scale, so with a scale of 0.5 the first chair's 626 becomes 313.
	 */
	private Cafe createCafe() {
		float scale = getVectorScale();
		Street street = streets.get(1);
		Cafe cafe = new Cafe(this);
		CafeTable table = new CafeTable("cafeTable1");
		cafe.addTable(table);
		CafeChairLocation chair = new CafeChairLocation("cafeChair1", street, 626 * scale, 890 * scale, 620 * scale, 1117 * scale, 2);
		// Each chair gets both its cafe and the table created just above it before it is added.
		chair.cafe = cafe;
		chair.table = table;
		cafe.addChair(chair);
		chair = new CafeChairLocation("cafeChair2", street, 654 * scale, 890 * scale, 660 * scale, 1117 * scale, 1);
		chair.cafe = cafe;
		chair.table = table;
		cafe.addChair(chair);
		table = new CafeTable("cafeTable2");
		cafe.addTable(table);
		chair = new CafeChairLocation("cafeChair3", street, 724 * scale, 890 * scale, 715 * scale, 1117 * scale, 2);
		chair.cafe = cafe;
		chair.table = table;
		cafe.addChair(chair);
		chair = new CafeChairLocation("cafeChair4", street, 753 * scale, 890 * scale, 760 * scale, 1117 * scale, 1);
		chair.cafe = cafe;
		chair.table = table;
		cafe.addChair(chair);
		return cafe;
	}

	/**
	 * Registers the house row doors on streets 1, paired with car street 0, then the town square
	 * doors on streets 4, paired with car street 3. Each location is added as both a gate and an
	 * entrance, and each list also becomes the pois of its car street's first lane.
	 */
	private void addDoorLocations() {
		Street street = streets.get(1);
		AmericanaLandscape landscape = (AmericanaLandscape) getView().getLandscape();
		CarStreet carStreet = (CarStreet) streets.get(0);
		StreetLocation[] locationsArray = new StreetLocation[]{
				new StreetDoorLocation(this, landscape.houseRow.cafeHouseRow.house.door, "house1", street, carStreet),
				new StreetDoorLocation(this, landscape.houseRow.cafeNightPart.house.door, "house2", street, carStreet),
				new StreetDoorLocation(this, landscape.houseRow.cafeRoofPart.shop.door, "shop", street, carStreet),
				new StreetDoorLocation(this, landscape.houseRow.cafeSetPart.cafeHouse.door, "cafe", street, carStreet),
				new StreetDoorLocation(this, landscape.houseRow.cafeSignPart.house.door, "house3", street, carStreet),
				new StreetDoorLocation(this, landscape.houseRow.cafeLampPart.house.door, "house4", street, carStreet)
		};
		List<StreetLocation> list = Arrays.asList(locationsArray);
		carStreet.lanes[0].pois = list;

		int size = list.size();
		for (int i = 0; i < size; i++) {
			addGateLocation((GateLocation) list.get(i));
			addEntranceLocation((GateLocation) list.get(i));
		}

		// The cafe is set between the two rows, after the cafe door location exists.
		setCafe(createCafe());

		street = streets.get(4);
		carStreet = (CarStreet) streets.get(3);
		StreetLocation[] locations2 = new StreetLocation[]{
				new StreetDoorLocation(this, landscape.townSquare.church.door, "church", street, carStreet),
				new StreetDoorLocation(this, landscape.townSquare.townHall.door1, "townHall.door1", street, carStreet),
				new StreetDoorLocation(this, landscape.townSquare.townHall.door2, "townHall.door2", street, carStreet),
				new StreetDoorLocation(this, landscape.townSquare.house2.door, "house2", street, carStreet),
		};

		List<StreetLocation> list2 = Arrays.asList(locations2);
		int n = list2.size();
		for (int i = 0; i < n; i++) {
			addGateLocation((GateLocation) list2.get(i));
			addEntranceLocation((GateLocation) list2.get(i));
		}
		carStreet.lanes[0].pois = list2;
	}

	/**
	 * Adds a random man at speed 0.1 to the stage before reserving a seat on the first bench. When
	 * reserveSeat returns null, the method logs and returns without calling enter.
	 */
	private void seatManOnBench() {
		Man man = getMenController().randomise(6);
		man.setSpeed(0.1f);
		addActor(man);
		BenchPart bench = benches.get(0);
		BenchSeat seat = bench.reserveSeat(man);
		if (seat == null) {
			DebugLog.logSevere("All seats are busy");
			return;
		}

		bench.enter(seat);
	}

	/**
	 * Walks a random man from x 350, at a random depth on streets index 1, to the location named
	 * area2 along a route from the men controller. The finish callback does nothing.
	 */
	private void walkManRoute() {
		Man man = getMenController().randomise(6);
		man.setSpeed(0.1f);
		Street s = streets.get(1);
		StreetLocation loc1 = new StreetLocation();
		loc1.road = s;
		loc1.x = 350;
		loc1.z = s.randomiseZ();
		StreetLocation loc2 = getLocation("area2");
		ArrayList<StreetLocation> vps = getMenController().randomiseRoute(loc1, loc2);
		ManRouteScript script = new ManRouteScript(man, vps);
		script.onFinishCallback = (v) -> {
		};
		man.runScript(script);
	}

	private void spawnCars() {
		getCarsController().spawn(false);
	}

	private void triggerSeating() {
		seatManOnBench();
	}

	private void triggerWalking() {
		walkManRoute();
	}

	/**
	 * Runs the base attach first, then splits motorbike odds evenly between Vespa and Harley when
	 * a motorbike controller exists.
	 */
	@Override
	protected void doAfterAttach() {
		super.doAfterAttach();
		MotorbikesController motII = getMotorbikesController();
		if (motII != null) {
			motII.probabilities[MotorbikesController.VESPA] = 0.5f;
			motII.probabilities[MotorbikesController.HARLEY] = 0.5f;
		}
	}

	@Override
	protected CarsController doCreateCarsController() {
		CarsController carsControllerI = new CarsController(this);
		carsControllerI.setFactory(new AmericanaCarFactory(this));
		return carsControllerI;
	}

	@Override
	protected GhostsController doCreateGhostsController() {
		GhostsController myGhostsController = new GhostsController(this);
		myGhostsController.vectorPoints = new LandscapePoint[]{LandscapePoint.xyz(540, 300, 1034), LandscapePoint.xz(640, 1146), LandscapePoint.xz(315, 1127), LandscapePoint.xz(384, 1047), LandscapePoint.xz(590, 1105)};
		return myGhostsController;
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		return preloadTask = new ClassicTownActorsPreloadTask(getYostage());
	}

	/**
	 * Releases subclass resources before super.doDispose. A running preload task is cancelled, the
	 * projector is reset and the sprite tree is disposed, and each field is then nulled so a later
	 * call skips it.
	 */
	@Override
	protected void doDispose() {
		DebugLog.logInfo("AmericanaStreeetLife.doDispose()");
		if (preloadTask != null) {
			DebugLog.logInfo("myArmatureFactoryCollectionLoadTask.isRunning()=" + preloadTask.isRunning());
			if (preloadTask.isRunning()) {
				preloadTask.cancel();
			}
			preloadTask = null;
		}
		if (projector != null) {
			projector.reset();
			projector = null;
		}
		if (myActorsSpriteTree != null) {
			myActorsSpriteTree.dispose();
			myActorsSpriteTree = null;
		}

		super.doDispose();
	}

	/**
	 * Returns true only for the three handled keys, leaving any other event to the caller.
	 */
	@Override
	protected boolean doSpecialEvent(String event) {
		if (CoreUtils.areEqual(event, "q")) {
			triggerSeating();
			return true;
		}
		if (CoreUtils.areEqual(event, "w")) {
			triggerWalking();
			return true;
		}
		if (CoreUtils.areEqual(event, "e")) {
			spawnCars();
			return true;
		}
		return false;
	}

	/**
	 * Needs the preload task from doCreatePreloadTask, because its sprite tree and armature
	 * factories are read directly. The reference is then dropped, so doDispose will not cancel it.
	 */
	@Override
	protected void doStart() {
		super.doStart();
		DebugLog.logInfo("AmericanaStreeetLife.doStart()");
		myActorsSpriteTree = preloadTask.getSpriteTree();
		myArmatureFactoryCollection = preloadTask.getArmatureFactoryCollection();
		preloadTask = null;
		float s = getVectorScale();
		FlingPhysics projectorI = new AmericanaProjector(getView());
		// Projector inputs are scaled by the vector scale like the other layout values, and
		// friction is turned off.
		projectorI.solveCoefficients(1051 * s, 1097 * s, 1200 * s, 775 * s);
		projectorI.setStartVelocity(760 * s);
		projectorI.setFrictionEnabled(false);

		projector = projectorI;
		// initMap runs before identityVolumeZ and addDoorLocations, which read streets by index.
		initMap(roads, intersections);
		identityVolumeZ = streets.get(1).z2;

		addDoorLocations();
	}
}
