/*
 * Sets up the people and cars of the town's main street. The constructor only stores the main
 * street part. The do-hooks build a preload task, a cars controller with the town car factory, and
 * a ghosts controller. doStart needs the task stored by doCreatePreloadTask: it takes the
 * preloaded sprite tree and armatures from it, sets the depth projector and builds the street map
 * from streetRoads. It then wires the main street's doors to the first sidewalk and the car
 * street. doDispose cancels a preload that is still running and disposes the sprite tree.
 */
package app.main.landscape.catalog.town;

import java.util.Arrays;

import app.core.FlingPhysics;
import app.town.lineup.MainStreetPart;

import rs.lib.mp.task.Task2;

import yo.lib.gl.stage.landscape.LandscapePoint;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.street.CarsController;
import yo.lib.gl.town.street.ClassicTownActorsPreloadTask;
import yo.lib.gl.town.street.GhostsController;
import yo.lib.gl.town.street.Intersection;
import yo.lib.gl.town.street.Road;
import yo.lib.gl.town.street.Street;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetLane;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

/**
 * The main street of the town: the sidewalk along the houses, the car street with a lane each way
 * and the near sidewalk (vector units). People go in and out through the doors of the church, the
 * town hall and the houses of the main street.
 */
public class TownStreetLife extends StreetLife {
	/**
	 * Keep this order: addDoorLocations casts streets.get(1) to CarStreet, and identityVolumeZ and
	 * the door sidewalk come from streets.get(0). The car street's lanes run at depths 842 and
	 * 824.
	 */
	public final Road[] streetRoads = new Road[]{
		new Street(0, 1200, 860, 872),
		new CarStreet(0, 1200, 818, 848, new StreetLane[]{new StreetLane(1, 842, 842), new StreetLane(2, 824, 824)}),
		new Street(0, 1200, 790, 802)
	};
	/**
	 * No crossings, so initMap gets an empty array.
	 */
	private final Intersection[] intersectionList = new Intersection[0];
	private final MainStreetPart myMainStreet;
	/**
	 * Held only from doCreatePreloadTask until doStart, which sets it to null; if it is still set
	 * in doDispose, start never ran.
	 */
	private ClassicTownActorsPreloadTask myPreloadTask;

	public TownStreetLife(String path, MainStreetPart mainStreet) {
		super(path);
		myMainStreet = mainStreet;
	}

	@Override
	protected Task2 doCreatePreloadTask() {
		myPreloadTask = new ClassicTownActorsPreloadTask(getYostage());
		return myPreloadTask;
	}

	@Override
	protected CarsController doCreateCarsController() {
		CarsController controller = new CarsController(this);
		controller.setFactory(new TownCarFactory(this));
		return controller;
	}

	@Override
	protected GhostsController doCreateGhostsController() {
		GhostsController controller = new GhostsController(this);
		// Ghost path points: two given by x and z only, and one in the middle given at height 250.
		controller.vectorPoints = new LandscapePoint[]{LandscapePoint.xz(220, 880), LandscapePoint.xyz(600, 250, 900), LandscapePoint.xz(980, 876)};
		return controller;
	}

	@Override
	protected void doStart() {
		super.doStart();
		// Takes over the preloaded sprite tree (disposed in doDispose) and then drops the task.
		myActorsSpriteTree = myPreloadTask.getSpriteTree();
		myArmatureFactoryCollection = myPreloadTask.getArmatureFactoryCollection();
		myPreloadTask = null;
		float s = getVectorScale();
		FlingPhysics projector = new FlingPhysics();
		// Depth 880 is seen at height 1050 and depth 780 at 1200.
		projector.solveCoefficients(1050 * s, 880 * s, 1200 * s, 780 * s);
		// Scaled by s like the solve points above, so the fling looks the same at any vector
		// scale.
		projector.setStartVelocity(760 * s);
		projector.setFrictionEnabled(false);
		this.projector = projector;
		initMap(streetRoads, intersectionList);
		// Taken from the first street, so reordering streetRoads changes it.
		identityVolumeZ = streets.get(0).z2;
		// Needs initMap to have filled streets first.
		addDoorLocations();
	}

	private void addDoorLocations() {
		Street sidewalk = streets.get(0);
		CarStreet carStreet = (CarStreet) streets.get(1);
		StreetDoorLocation[] doors = new StreetDoorLocation[]{
			new StreetDoorLocation(this, myMainStreet.church.door, "church", sidewalk, carStreet),
			new StreetDoorLocation(this, myMainStreet.townHall.door1, "townHall.door1", sidewalk, carStreet),
			new StreetDoorLocation(this, myMainStreet.townHall.door2, "townHall.door2", sidewalk, carStreet),
			new StreetDoorLocation(this, myMainStreet.lineHouse2.door, "house2", sidewalk, carStreet)
		};
		// Only the first lane gets the doors as points of interest.
		carStreet.lanes[0].pois = Arrays.<StreetLocation>asList(doors);
		for (StreetDoorLocation door : doors) {
			// Each door is registered both as a gate and as an entrance location.
			addGateLocation(door);
			addEntranceLocation(door);
		}
	}

	@Override
	protected void doDispose() {
		// A preload still running at disposal is cancelled rather than left to finish.
		if (myPreloadTask != null && myPreloadTask.isRunning()) myPreloadTask.cancel();
		myPreloadTask = null;
		// Set only after doStart has taken the tree from the task.
		if (myActorsSpriteTree != null) {
			myActorsSpriteTree.dispose();
			myActorsSpriteTree = null;
		}
		super.doDispose();
	}
}
