/*
 * Moves a man between a street door and a car in either direction, as a ticked state machine. With
 * where 1, the car is spawned at once and stops at the door location; the man then climbs out and
 * walks to the door, and a door sub-script takes him. With where 2, the man leaves through the
 * door while the car spawns after random delays. Boarding starts only once both the door
 * sub-script and the car's stop have reported. Either way the script then waits a random delay,
 * restarts the car and finishes, and a detaching street life cancels it.
 */
package yo.lib.gl.town.man;

import app.core.script.Script;

import rs.lib.gl.armature.ArmatureContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.town.car.Car;
import yo.lib.gl.town.street.StreetDoorLocation;
import yo.lib.gl.town.street.StreetDoorScript;
import yo.lib.gl.town.street.StreetLife;
import yo.lib.gl.town.street.StreetLocation;

public class CarRideToDoorScript extends Script {
	/**
	 * These are values for myState, while HOME and AWAY are values for myWhere. IDLE and HOME
	 * share the value 1, so they are told apart only by the field they are compared with.
	 */
	public static final int BOARDING = 2;
	public static final int CABIN = 3;
	public static final int IDLE = 1;
	public static final int CAR_WAIT_TO_START = 4;
	public static final int HOME = 1;
	public static final int AWAY = 2;
	private Car myCar;
	private float myBoardingZ1;
	private float myBoardingZ2;
	private float myBoardingY1;
	private float myBoardingY2;
	private float myBoardingScale1;
	private float myBoardingScale2;
	private float myManExitDelayMs;
	private float myCarSpawnDelayMs;
	private float myNextDoorTryDelayMs;
	private float myCarTakeoffDelay;
	private Man myMan;
	private StreetDoorLocation myDoorLocation;
	private int myWhere;
	private int myState;
	private StreetLife myStreetLife;
	private boolean myIsManReadyForBoarding;
	private boolean myIsCarReadyForBoarding;
	/**
	 * Registered in doStart and removed in doFinish.
	 */
	private Listener onStreetLifeDetach = (Listener<Event>)((e) -> {
		cancel();
	});

	/**
	 * Reached when an away-bound man gets to the car: he leaves the scene for good and the
	 * car-wait state begins. A man not in the street life throws.
	 */
	private void handleCabinEnter() {
		if (myMan.getStreetLife().isChild(myMan)) {
			myMan.getStreetLife().removeActor(myMan);
			myMan.dispose();
			myMan = null;
			myState = 4;
			myCarTakeoffDelay = randomiseCarTakeoffDelay();
		} else {
			throw new RuntimeException("Man doesn't belong to StreetLife");
		}
	}

	private float randomiseCarTakeoffDelay() {
		// Yields 500 to 2500 ms; e.g. a random value of 0.25 gives (0.5 + 0.5) * 1000 = 1000 ms.
		return (float) ((0.5D + 2.0D * Math.random()) * 1000.0D);
	}

	/**
	 * The street life is kept separately because myMan is nulled later, while doFinish still needs
	 * it to remove the detach listener.
	 */
	public CarRideToDoorScript(Man man, StreetDoorLocation doorLocation, int where) {
		myMan = man;
		myDoorLocation = doorLocation;
		myWhere = where;
		myStreetLife = man.getStreetLife();
	}

	private void spawnCar() {
		// The car is placed on the first lane of the door's car street and told to stop at the
		// door location. That stop fires onCarPoiStop.
		Car car = this.myMan.getStreetLife().getCarsController().getFactory().randomise();
		this.myCar = car;
		StreetLocation sloc = new StreetLocation();
		sloc.lane = this.myDoorLocation.carStreet.lanes[0];
		sloc.anchor = 1;
		car.setStreetLocation(sloc);
		car.setPoi(this.myDoorLocation);
		car.onPoiStop.add(onCarPoiStop);
		car.start();
	}

	/**
	 * On a home ride the car's stop starts the man's walk at once. On an away ride it only marks
	 * the car ready and waits for the man too.
	 */
	private Listener onCarPoiStop = (Listener<Event>)((e) -> {
		if (myWhere == 1) {
			startHomeBoarding();
		} else {
			myIsCarReadyForBoarding = true;
			validateBoarding();
		}
	});

	/**
	 * The man starts 0.1 past the car's z, already at the car-end height and scale, facing
	 * direction 3 with the back armature walking. doTick then moves him up to one unit before the
	 * road's z1.
	 */
	private void startHomeBoarding() {
		myState = 2;
		myBoardingScale1 = myMan.getScale();
		myBoardingZ1 = myDoorLocation.road.z1 - 1.0F;
		myBoardingZ2 = myCar.getWorldZ() + 0.1F;
		myMan.updateZSpeed();
		myMan.setWorldX(this.myDoorLocation.x);
		myMan.setWorldZ(myBoardingZ2);
		myMan.setWorldY(myBoardingY2);
		myMan.setScale(myBoardingScale2);
		myMan.setDirection(3);
		ArmatureContainer body = myMan.getBody();
		body.selectArmature("Back");
		body.setAnimationName("walk");
		body = myMan.getBody();
		body.startAnimation();
		body = myMan.getBody();
		body.setPlay(true);
		// He is added only if absent, so a man already in the street life is not added twice.
		if (!myMan.getStreetLife().isChild(myMan)) {
			myMan.getStreetLife().addActor(myMan);
		}
	}

	/**
	 * Starts from wherever the door script left the man, so the interpolation in doTick begins at
	 * height 0 and his current scale.
	 */
	private void startAwayBoarding() {
		myState = 2;
		myBoardingZ1 = myMan.getWorldZ();
		myBoardingZ2 = myCar.getWorldZ() + 0.1F;
		ArmatureContainer body = myMan.getBody();
		body.setAnimationName("walk");
		body = myMan.getBody();
		body.startAnimation();
		body = myMan.getBody();
		body.setPlay(true);
		myMan.setBigThreat(true);
		myBoardingScale1 = myMan.getScale();
	}

	private void startDoorScript() {
		StreetDoorScript doorScript = new StreetDoorScript(this.myDoorLocation, this.myMan);
		// Home: the door script's z2 is the man's current z. Away: the man is put at the door
		// location facing direction 4, and his exit walk ends one unit before the road's z1, where
		// boarding later starts.
		if (this.myWhere == 1) {
			this.myMan.setDirection(3);
			doorScript.doorScript.z2 = this.myMan.getWorldZ();
			doorScript.onFinishSignal.add(this.onDoorScriptFinish);
			this.runSubScript(doorScript);
		} else {
			this.myMan.selectStreetLocation(this.myDoorLocation);
			this.myMan.setDirection(4);
			doorScript.doorScript.z2 = this.myDoorLocation.road.z1 - 1.0F;
			doorScript.onFinishSignal.add(this.onDoorScriptFinish);
			this.runSubScript(doorScript);
		}
	}

	private Listener onDoorScriptFinish = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			Script.ScriptEvent script = (Script.ScriptEvent) event;
			if (((StreetDoorScript) script.target).isCancelled()) {
				return;
			}
			// Home: the door now owns the man, so myMan is dropped and doFinish will not dispose
			// him. Away: boarding starts if the car has also stopped.
			if (myWhere == 1) {
				myState = 4;
				myCarTakeoffDelay = CarRideToDoorScript.this.randomiseCarTakeoffDelay();
				myMan = null;
			} else {
				myIsManReadyForBoarding = true;
				CarRideToDoorScript.this.validateBoarding();
			}
		}
	};

	private void tryDoor() {
		// A busy door is retried after 5000 ms through the idle-state countdown.
		if (!myDoorLocation.isBusy()) {
			startDoorScript();
		} else {
			myNextDoorTryDelayMs = 5000.0F;
		}
	}

	private void validateBoarding() {
		// Boarding starts on whichever of the two ready signals arrives second.
		boolean carAndManAreReady = myIsManReadyForBoarding && myIsCarReadyForBoarding;
		if (!carAndManAreReady) {
			return;
		}

		startAwayBoarding();
	}

	@Override
	protected void doFinish() {
		// The man is still held only if the script ends before a state-4 path has nulled him; in
		// that case he is removed and disposed here.
		myStreetLife.onDetach.remove(onStreetLifeDetach);
		if (myCar != null) {
			myCar.onPoiStop.remove(onCarPoiStop);
			myCar = null;
		}

		if (myMan != null) {
			if (myMan.getStreetLife().isChild(myMan)) {
				myMan.getStreetLife().removeActor(myMan);
			}

			myMan.dispose();
			myMan = null;
		}

	}

	@Override
	protected void doStart() {
		myStreetLife.onDetach.add(onStreetLifeDetach);
		float landscapeVectorScale = myMan.getLandscapeVectorScale();
		myState = 1;
		// The car-end height is 20 scaled by the landscape, e.g. 40 at scale 2, and the car-end
		// scale is 70% of the man's current scale.
		myBoardingY1 = 0.0F;
		myBoardingY2 = (20.0F * landscapeVectorScale);
		myBoardingScale2 = myMan.getScale() * 0.7F;
		if (myWhere == 1) {
			this.spawnCar();
		} else {
			// Away: the man's exit and the car spawn each wait 0 to 1000 ms independently, so
			// either may come first.
			myManExitDelayMs = (float) (Math.random() * 1000.0D);
			myCarSpawnDelayMs = (float) (Math.random() * 1000.0D);
		}

	}

	@Override
	protected void doTick(long delta) {
		// Idle runs three independent countdowns; each fires its action once when it crosses zero,
		// and a delay left at 0 never fires.
		if (myState == 1) {
			if (myManExitDelayMs > 0.0F) {
				myManExitDelayMs -= delta;
				if (myManExitDelayMs <= 0.0F) {
					tryDoor();
				}
			}

			if (myCarSpawnDelayMs > 0.0F) {
				myCarSpawnDelayMs -= delta;
				if (myCarSpawnDelayMs <= 0.0F) {
					this.spawnCar();
				}
			}

			if (myNextDoorTryDelayMs > 0.0F) {
				myNextDoorTryDelayMs -= delta;
				if (myNextDoorTryDelayMs <= 0.0F) {
					this.tryDoor();
				}
			}
			return;
		} else if (myState == 2) {
			Man man = myMan;
			float newZ = man.getWorldZ() + man.vz * delta;

			if (myMan.getDirection() == 3) {
				// Reaching z1 clamps him there and hands over to the door. The state becomes idle
				// so that a busy door can be retried.
				if (newZ >= myBoardingZ1) {
					newZ = myBoardingZ1;
					myState = 1;
					tryDoor();
				}
			} else if (myMan.getDirection() == 4 && newZ <= myBoardingZ2) {
				myState = 3;
				ArmatureContainer body = myMan.getBody();
				body.stopAnimation();
				this.handleCabinEnter();
				return;
			}

			// Height and scale follow the man's progress between the boarding points
			float dz = (myMan.getWorldZ() - myBoardingZ1) / (myBoardingZ2 - myBoardingZ1);
			// dz is the fraction of the way from z1 to z2, taken from the z before this tick's
			// move. For example, z1 = 10, z2 = 4 and z = 7 give dz = 0.5, so height and scale are
			// halfway to their car-end values.
			float y = myBoardingY1 + (myBoardingY2 - myBoardingY1) * (1.0F * dz);
			myMan.setWorldY(y);
			float scale = myBoardingScale1 + (myBoardingScale2 - myBoardingScale1) * (1.0F * dz);
			myMan.setScale(scale);
			myMan.setWorldZ(newZ);
		}

		if (this.myState == 4) {
			myCarTakeoffDelay -= delta;
			// The car is restarted only if it is not disposed; finish() then triggers the doFinish
			// cleanup.
			if (myCarTakeoffDelay <= 0.0F) {
				myState = 1;
				if (!myCar.isDisposed()) {
					myCar.start();
				}

				finish();
			}
		}

	}
}
