/*
 * Switches a cat between walking phases of 3 to 15 seconds and sitting phases of 2 to 10 seconds,
 * both timed by one shared phase timer. While walking, the speed eases toward the target and the
 * cat moves by vx. The script ends once the cat passes left heading in direction 1 or right
 * heading in direction 2; a NaN bound never ends it. After sitting the cat turns back with chance
 * 0.3, and a tap on a sitting cat makes it walk at once.
 */
package yo.lib.gl.town.cat;

import rs.lib.gl.armature.ArmatureContainer;

import yo.lib.gl.town.creature.CreatureScript;

/**
 * A cat strolls along the street, speeding up and slowing down, stops to sit now and then and
 * sometimes turns back; the script finishes when the cat walks out past left or right.
 */
public class CatBrowseScript extends CreatureScript {
	public float left = Float.NaN;
	public float right = Float.NaN;
	private final Cat myCat;
	private long myPhaseTimer = 0;
	private boolean myIsSitting = false;

	public CatBrowseScript(Cat cat) {
		super(cat);
		myCat = cat;
	}

	@Override
	protected void doStart() {
		startWalking();
	}

	private void startWalking() {
		myIsSitting = false;
		ArmatureContainer body = myCat.getCatBody();
		body.selectArmature("Profile");
		body.setAnimationName("walk");
		body.startAnimation();
		body.setPlay(myIsPlay);
		myCat.targetSpeed = myCat.getPreferredSpeed();
		myCat.updateXSpeed();
		myPhaseTimer = (long) (3000 + 12000 * Math.random());
	}

	private void sitDown() {
		myIsSitting = true;
		ArmatureContainer body = myCat.getCatBody();
		body.stopAnimation();
		body.setAnimationName("sit");
		body.startAnimation();
		myCat.vx = 0;
		myPhaseTimer = (long) (2000 + 8000 * Math.random());
	}

	@Override
	protected void doPlay(boolean play) {
		if (myCat.isDisposed()) return;
		myCat.getCatBody().setPlay(play);
	}

	@Override
	protected void doTap() {
		if (myIsSitting) startWalking();
	}

	@Override
	protected void doTick(long deltaMs) {
		myPhaseTimer -= deltaMs;
		if (myIsSitting) {
			if (myPhaseTimer <= 0) {
				if (Math.random() < 0.3) myCat.setDirection(myCat.getDirection() == 1 ? 2 : 1);
				startWalking();
			}
			return;
		}
		tickSpeed(deltaMs);
		float x = myCat.getWorldX() + myCat.vx * deltaMs;
		myCat.setWorldX(x);
		if (!Float.isNaN(left) && x < left && myCat.getDirection() == 1 || !Float.isNaN(right) && x > right && myCat.getDirection() == 2) {
			finish();
			return;
		}
		if (myPhaseTimer <= 0) sitDown();
	}

	/**
	 * The speed moves towards the target speed by the cat's acceleration.
	 */
	private void tickSpeed(long deltaMs) {
		float target = myCat.targetSpeed;
		if (Float.isNaN(target)) return;
		float speed = myCat.getSpeed();
		if (speed != target) {
			// A NaN acceleration jumps straight to the target; otherwise the speed changes by
			// acceleration times milliseconds, clamped so it never overshoots, e.g. speed 0.1,
			// target 0.2 and a step of 0.15 give 0.2, not 0.25.
			float a = Float.isNaN(myCat.acceleration) ? Math.abs(target - speed) : myCat.acceleration * deltaMs;
			speed = speed < target ? Math.min(target, speed + a) : Math.max(target, speed - a);
			myCat.setSpeed(speed);
		}
		myCat.updateXSpeed();
	}
}
