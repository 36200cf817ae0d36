/*
 * The walk runs as a ScriptGroup sub-script: an optional HorseTurnScript, a HorseStartScript when
 * the legs stand together, and a HorseStepScript that plays the strides. The group only animates
 * in place; a 33 ms Timer moves the horse's world x by speed times elapsed time while the step
 * script runs. With a target, the step callback finishes the walk once the target is passed. With
 * none, the step script counts the strides itself, and the group's end finishes or cancels this
 * script.
 */
package yo.lib.gl.animals.horse.script;

import app.core.DebugLog;
import app.core.script.Script;
import app.core.script.ScriptGroup;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

import yo.lib.gl.animals.horse.Horse;

/**
 * Walks the horse a number of strides, or until it passes a target x (world or screen). It turns
 * to face the target first, starts from standing when needed, and moves the horse while the
 * strides play; it ends with a leg still leading, for the next script to stop or go on.
 */
public class HorseWalkScript extends HorseScript {
	/**
	 * -1 and NaN mean unset; once a target x is set it overrides the step count.
	 */
	private int myStepCount = -1;
	private float myTargetX = Float.NaN;
	private boolean myIsScreenTarget = false;
	private HorseStepScript myStepScript;
	private Timer myTimer;
	private long myLastTime;

	private Script.Callback onStep = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			if (isTargetReached()) finish();
		}
	};

	private Script.Callback onSubScriptFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			if (!myIsRunning) return;
			if (script.isCancelled()) {
				// A cancelled sub-script cancels the walk rather than finishing it.
				cancel();
				return;
			}
			finish();
		}
	};

	private Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			long t = System.currentTimeMillis();
			// The real time since the last tick is used, not the timer period, so a late tick
			// moves the horse farther.
			long dt = t - myLastTime;
			myLastTime = t;
			// Nothing moves while the turn or start clips play, only while the step script is
			// running.
			if (myStepScript == null || !myStepScript.isRunning()) return;
			Horse horse = getHorse();
			float dx = findSpeed() * dt;
			// Direction 1 walks towards smaller x.
			if (horse.getDirection() == 1) dx = -dx;
			horse.setWorldX(horse.getWorldX() + dx);
		}
	};

	public HorseWalkScript(Horse horse) {
		super(horse);
	}

	public void setStepCount(int value) {
		myStepCount = value;
	}

	public void setTargetX(float value) {
		myTargetX = value;
		myIsScreenTarget = false;
	}

	public void setTargetScreenX(float value) {
		myTargetX = value;
		myIsScreenTarget = true;
	}

	private float currentX() {
		Horse horse = getHorse();
		return myIsScreenTarget ? horse.getScreenX() : horse.getWorldX();
	}

	private boolean isTargetReached() {
		if (Float.isNaN(myTargetX)) return false;
		float x = currentX();
		// Reached means at or past the target on the side the horse faces: facing 1, any x at or
		// below the target counts.
		return getHorse().getDirection() == 1 ? x <= myTargetX : x >= myTargetX;
	}

	/**
	 * Units per millisecond: one half stride (25 units for a horse, 10 for a cow, 8 with the head
	 * down, as the stop clips move) per half of the walk clip at the stride frame rate.
	 */
	private float findSpeed() {
		Horse horse = getHorse();
		float halfStride = horse.headDown ? 8 : (horse.getRole() == 1 ? 10 : 25);
		int frames;
		if (horse.getRole() == 1) frames = horse.headDown ? 52 : 23;
		else frames = horse.headDown ? 40 : 16;
		float fps = myStepScript.getFps() / DebugLog.uiScale;
		// Example: a head-up horse (25, 16 frames), step fps 30, uiScale 1 and vectorScale 1 gives
		// 25 × 30 / 16 / 1000 ≈ 0.047 units a millisecond, about 1.55 units per 33 ms tick.
		return halfStride * horse.vectorScale * fps / frames / 1000f;
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		if (isTargetReached()) {
			finish();
			return;
		}
		ScriptGroup group = new ScriptGroup();
		if (!Float.isNaN(myTargetX)) {
			// Direction 1 when the target lies at smaller x, otherwise 2; a turn is queued only
			// when the horse faces the other way.
			int direction = myTargetX < currentX() ? 1 : 2;
			if (direction != horse.getDirection()) group.add(new HorseTurnScript(horse));
		}
		if (horse.firstLeg == 0) group.add(new HorseStartScript(horse));
		myStepScript = new HorseStepScript(horse);
		// With a target, the step script gets -1, and the end comes from onStep.
		myStepScript.setStepCount(Float.isNaN(myTargetX) ? myStepCount : -1);
		myStepScript.onStep = onStep;
		group.add(myStepScript);
		myTimer = new Timer(33);
		myTimer.getTickEvent().add(tick);
		// The clock starts now, so the first tick's dt is about one period.
		myLastTime = System.currentTimeMillis();
		myTimer.setPlay(isPlay());
		runSubScript(group, onSubScriptFinish);
	}

	@Override
	protected void doPlay(boolean value) {
		if (myTimer == null) return;
		// On resume the clock is reset, so the paused time is not added to the next move.
		if (value) myLastTime = System.currentTimeMillis();
		myTimer.setPlay(value);
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.getTickEvent().removeListener(tick);
			myTimer.dispose();
			myTimer = null;
		}
		myStepScript = null;
	}
}
