/*
 * Keeps the street's car traffic near an hourly target. start() first fills the street up to the
 * expected count, then tunes a UnitSpawnController with that target and an average car life, then
 * listens for moment changes to retune it. Each spawn event adds one car and reschedules.
 * afterAdded and afterRemoved keep the car list, and so the controller's unit count, current. On
 * Easter days with haveFun, a bunny car drives and respawns itself whenever it reaches state 2.
 */
package yo.lib.gl.town.street;

import java.util.ArrayList;

import app.core.IntInterpolator;
import app.core.KeyFrame;
import app.events.ValueEvent;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Ticker;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.car.CarStreet;
import yo.lib.gl.town.car.ClassicCarStreetRideScript;
import yo.lib.gl.town.car.FordBunny;
import yo.lib.gl.town.vehicle.VehicleStateChangeEvent;
import yo.lib.model.location.moment.MomentModelDelta;

public class CarsController {
	/**
	 * Expected car count by local hour, for example 1 at midnight, 4 at 9:00 and a peak of 5 at
	 * 19:00.
	 */
	private static final IntInterpolator ourDensityInterpolator;
	static {
		ourDensityInterpolator = new IntInterpolator(new KeyFrame[] {
				new KeyFrame(0, 1),
				new KeyFrame(7, 2),
				new KeyFrame(9, 4),
				new KeyFrame(11, 3),
				new KeyFrame(19, 5),
				new KeyFrame(21, 4),
				new KeyFrame(22, 3),
				new KeyFrame(23, 2),
			});
	}
	/**
	 * Supplies every random car; it must be set through setFactory before start(), since saturate
	 * and spawn call it.
	 */
	private CarFactory myFactory;
	
	/**
	 * Average car lifetime in milliseconds, given to the spawn controller together with the
	 * expected count.
	 */
	private static final long AVERAGE_CAR_LIFE = 15000;

	private final Listener onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
			YoStageModelDelta yoModelDelta = (YoStageModelDelta) ((ValueEvent)event).value;
			MomentModelDelta delta = yoModelDelta.momentModelDelta;
			if (delta == null) return;
			// Only moment changes retune the spawn rate; deltas without moment data are ignored.
			if (delta.moment) scheduleSpawn();
		}
	};

	private final Listener onSpawn = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
			spawn(true);
			scheduleSpawn();
		}
	};

	private Listener onBunnyCarStateChange = new Listener<Event>() {
		@Override
		public void onEvent (Event event) {
			VehicleStateChangeEvent e  = (VehicleStateChangeEvent)event;
			// When the bunny car reports state 2, a new bunny is spawned with appear set to true,
			// so there is another one in its place.
			if (e.getState() == 2) {
				spawnEasterBunnyCar(true);
			}
		}
	};

	private UnitSpawnController mySpawnController;
	private StreetLife myHost;
	private ArrayList<Car> myCars = new ArrayList<Car>();

	public CarsController (StreetLife streetLife) {
		myHost = streetLife;
		Ticker ticker = streetLife.getStageModel().ticker;
		mySpawnController = new UnitSpawnController(ticker);
		mySpawnController.onSpawn.add(onSpawn);
	}

	private Car createRandomCar () {
		return myFactory.randomise();
	}

	private int findExpectedCount () {
		// With SPAWN_CARS off the target is 0, which stops both saturation and scheduling.
		if (!StreetLife.SPAWN_CARS) return 0;
		float hour = myHost.getStageModel().moment.getLocalRealHour();
		return (Integer) ourDensityInterpolator.get(hour);
	}
	
	private void onCountChange () {
		// The spawn controller always receives the live count, so it can weigh the current traffic
		// against the expected count.
		mySpawnController.setUnitCount(myCars.size());
	}
	
	private void saturate () {
		// A fixed spawn delay on the controller turns off the initial fill.
		if (mySpawnController.fixedDelay != -1) return;
		// At 19:00 with 2 cars present, 5 - 2 = 3 cars are created; if the street already holds
		// the target or more, the loop does not run.
		int requiredCount = findExpectedCount() - myCars.size();
		ArrayList<Car> spawned = new ArrayList<Car>();
		for (int i = 0; i < requiredCount; i++) {
			Car car = createRandomCar();
			car.randomiseLocation(false);
			spawned.add(car);
		}
		int n = spawned.size();
		// Every car is located before any is started, so all positions are chosen before motion
		// begins.
		for (int i = 0; i < n; i++) {
			Car car = spawned.get(i);
			car.start();
		}
		YoStageModel sm = myHost.getStageModel();
		// Notable date 4 is Easter
		if (sm.momentModel.day.isNotableDate(4) && sm.haveFun()) spawnEasterBunnyCar(false);
	}
	
	private void scheduleSpawn () {
		if (!StreetLife.SPAWN_CARS) return;
		int averageCount = findExpectedCount();
		mySpawnController.setAverageUnitLife(AVERAGE_CAR_LIFE);
		mySpawnController.setExpectedUnitCount(averageCount);
		mySpawnController.schedule();
	}

	private void spawnEasterBunnyCar (boolean appear) {
		FordBunny bunny = new FordBunny(myHost);
		bunny.randomise();
		StreetLane lane = bunny.randomiseLane();
		if (Math.random() < 0.25) {
			// About a quarter of bunnies are forced onto the first car street, taking lane 1 half
			// the time when that street has exactly two lanes.
			int directedModelStreetIndex = myHost.carStreetIndices.get(0);
			CarStreet street = (CarStreet)myHost.streets.get(directedModelStreetIndex);
			int laneIndex = 0;
			if (street.lanes.length == 2 && !(Math.random() < 0.5)) laneIndex = 1;
			lane = street.lanes[laneIndex];
		}
		bunny.randomiseLocation(appear, lane);
		// The state listener keeps the bunny recurring without the spawn controller or the car
		// list.
		bunny.onStateChange.add(onBunnyCarStateChange);
		bunny.runScript(new ClassicCarStreetRideScript(bunny));
	}

	public void afterAdded (Car car) {
		// Called after a car joins the street so the list and the spawn controller's count stay in
		// step.
		myCars.add(car);
		onCountChange();
	}

	public void afterRemoved (Car car) {
		int i = myCars.indexOf(car);
		myCars.remove(i);
		onCountChange();
	}
	
	public void dispose () {
		myHost.getStageModel().onChange.remove(onStageModelChange);
		mySpawnController.onSpawn.remove(onSpawn);
		mySpawnController.dispose();
		mySpawnController = null;
	}
	
	public CarFactory getFactory () {
		return myFactory;
	}
	
	public void setFactory (CarFactory value) {
		myFactory = value;
	}

	public void spawn (boolean appear) {
		Car car = createRandomCar();
		spawn(appear, car);
	}

	public void start () {
		saturate();
		scheduleSpawn();
		myHost.getStageModel().onChange.add(onStageModelChange);
	}
	
	public void spawn (boolean appear, Car car) {
		// Location is chosen first, since the ride script starts from wherever the car was placed.
		car.randomiseLocation(appear);
		car.runScript(new ClassicCarStreetRideScript(car));
	}
}
