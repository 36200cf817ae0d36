/*
 * Drives a man riding a bike on each tick. It moves him by vx * steps and, while he is cycling,
 * turns the bike's "shatun" child by the bike's rotation speed. A random timer toggles between
 * cycling and coasting, which pauses the body animation. When a target X is set and passed, the
 * man is clamped to it and the script finishes, calling exited() unless cancelled.
 */
package yo.lib.gl.town.bike;

import rs.lib.mp.display.DisplayObject;
import rs.lib.util.RandomUtils;

import yo.lib.gl.town.man.Man;
import yo.lib.gl.town.man.ManBody;
import yo.lib.gl.town.man.ManScript;

public class BikeRideScript extends ManScript {

	private Bike myBike;
	/**
	 * NaN means no target, and doTick then returns before the arrival check.
	 */
	private float myTargetX = Float.NaN;
	private DisplayObject myShatun;
	private float myShatunRotationSpeed = 1;
	/**
	 * -1 means the toggle timer is off.
	 */
	private float myCycleTimer = -1;
	private boolean myIsCycling = true;
	
	public BikeRideScript(Man man, Bike b) {
		super(man);
		myBike = b;
	}
	
	private void scheduleCycleTimer() {
		if (myIsCycling) {
			// The value is scaled by 1000 and counted down by steps in doTick.
			myCycleTimer = RandomUtils.randomLerp(2, 8)*1000;
		}
		else {
			myCycleTimer = RandomUtils.randomLerp(2, 8)*1000;
		}
	}
	
	private void updateBodyPlay() {
		// The body animates only while the script plays and the man is cycling, so coasting
		// freezes the pose.
		myCreature.getBody().setPlay(myIsPlay && myIsCycling);
	}
	
	@Override
	protected void doFinish() {
		if (myIsCancelled) return;
		
		myMan.exited();
	}

	@Override
	protected void doPlay(boolean play) {
		if (myCreature.isDisposed()) return;
		updateBodyPlay();
	}

	@Override
	protected void doStart() {
		myShatun = myBike.getMc().getChildByName("shatun");
		((ManBody)myMan.getBody()).startAnimation();
		updateBodyPlay();
		
		// The right side is always zero, so this requires a positive speed. In the other 20% of
		// cases the timer stays at -1 and the man pedals throughout.
		if (Math.random() < 0.8 && myMan.getSpeed() > 0 * myMan.vectorScale * myMan.getScale()) scheduleCycleTimer();
	}

	@Override
	protected void doTick(long steps) {
		myCreature.setWorldX(myCreature.getWorldX() + myCreature.vx * steps);
		if (myIsCycling) myShatun.setRotation(myShatun.getRotation() + myBike.shatunRotationSpeed * steps);
		
		if (myCycleTimer != -1) {
			myCycleTimer -= steps;
			if (myCycleTimer < 0) {
				ManBody body = (ManBody)myMan.getBody();
				myIsCycling = !myIsCycling;
				updateBodyPlay();
				scheduleCycleTimer();
			}
		}
		
		if (Float.isNaN(myTargetX)) return;
		
		// With direction 1, arrival means X has dropped below the target; in the other direction,
		// that X has risen above it.
		if (myCreature.getDirection() == 1) {
			if (myCreature.getWorldX() < myTargetX) {
				myCreature.setWorldX(myTargetX);
				finish();
			}
		}
		else {
			if (myCreature.getWorldX() > myTargetX) {
				myCreature.setWorldX(myTargetX);
				finish();
			}
		}
	}

	public void setTargetX(float value) {
		myTargetX = value;
	}

}
