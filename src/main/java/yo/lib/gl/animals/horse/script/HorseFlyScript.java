/*
 * Makes the horse rise and fall under a simple gravity model while its legs either gallop or
 * stand. doStart first stops walking legs and adjusts the head if needed, then fly() attaches a 33
 * ms timer tick and subscribes to control points. Each tick integrates vertical speed and moves
 * the horse. wingsFlap pushes the speed negative and requests running. Run and stop requests are
 * kept as flags and applied at the next control point, or at once when the horse is idle. The
 * script finishes when Y passes the ground value.
 */
package yo.lib.gl.animals.horse.script;

import app.core.script.Script;
import app.core.script.ScriptGroup;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

import yo.lib.gl.animals.horse.Horse;

public class HorseFlyScript extends HorseScript {
	private static final float GRAVITY_A = 9.8f;
	public int headDirection = 0;
	
	/**
	 * Negative speed decreases Y, which is upward movement here. Gravity adds to the speed each
	 * tick until it turns positive and the horse falls.
	 */
	private float myYSpeed = -2;
	private float myGroundY = 0;
	private boolean myStopRequest = false;
	private boolean myRunRequest = false;
	private boolean myFly = false;
	private boolean myRun = false;
	private Timer myTimer = new Timer(33);
	private long myLastTimer;
	
	private Script.Callback onSubScriptFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			fly();
		}
	};
	
	private Listener onControlPoint = new Listener<Event>() {	
		@Override
		public void onEvent(Event e) {
			controlPoint();
		}
	};
	
	private Listener tick = new Listener<Event>() {	
		@Override
		public void onEvent(Event event) {
			long t = System.currentTimeMillis();
			// dt comes from the wall clock. myLastTimer is reset in fly() and on resume so that
			// paused time is not integrated.
			float dt = (t - myLastTimer) / 1000.0f;
			myLastTimer = t;
			// Worked tick: with speed -5 and dt 0.033, the speed becomes about -4.968 and dy about
			// -3.28, so the horse moves up by roughly 3.3 units.
			myYSpeed += GRAVITY_A * dt * 0.1f;
			float dy = myYSpeed * dt * 20;
			Actor actor = getHorse();
			actor.setWorldY(actor.getWorldY() + dy);
			// Once the horse starts falling while galloping, a stop is requested; it is applied at
			// the next control point.
			if (dy > 0 && myRun) {
				myStopRequest = true;
			}
			// The horse is clamped to the ground so it never ends below it, and finish() releases
			// the timer through doFinish.
			if (getHorse().getWorldY() > myGroundY) {
				getHorse().setWorldY(myGroundY);
				finish();
			}
		}
	};
	
	private Script.Callback onStopTrackFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			// A stop track that was cancelled rather than completed leaves firstLeg untouched.
			if (!script.isComplete()) return;
			getHorse().firstLeg = 0;
		}
	};
	
	public HorseFlyScript(Horse horse) {
		super(horse);
	}
	
	public void setGroundY(float groundY) {
		myGroundY = groundY;
	}
	
	private void controlPoint() {
		// Both requests are handled in one call: stop first, then run.
		if (myStopRequest) {
			myStopRequest = false;
			stop();
		}
		if (myRunRequest) {
			myRunRequest = false;
			run();
		}
	}
	
	private void fly() {
		myTimer.getEventDispatcher().addEventListener(tick);
		validateTimer();
		myLastTimer = System.currentTimeMillis();
		getHorse().onControlPoint.addEventListener(onControlPoint);
		myFly = true;
		run();
	}
	
	private void run() {
		// The myRun guard keeps repeated requests from stacking new gallop groups.
		if (myRun) return;
		ScriptGroup script = new ScriptGroup();
		script.add(new HorseStartScript(getHorse()));
		HorseStepScript stepScript = new HorseStepScript(getHorse());
		stepScript.setFps(100);
		// A step count of -1 makes HorseStepScript repeat steps forever. 100 fps is faster than
		// its default of 30.
		stepScript.setStepCount(-1);
		script.add(stepScript);
		myRun = true;
		runSubScript(script);
	};

	private void stop() {
		if (!myRun) return;
		ScriptGroup group = new ScriptGroup();
		Script script = getHorse().createStopTrackScript();
		script.onFinishCallback = onStopTrackFinish;
		group.add(script); 
		group.add(new HorseStandIdleScript(getHorse()));
		myRun = false;
		runSubScript(group);
	}
	
	private void validateTimer() {
		myTimer.setPlay(myIsPlay);
	}

	@Override
	protected void doFinish() {
		getHorse().onControlPoint.removeEventListener(onControlPoint);
		myTimer.getEventDispatcher().removeEventListener(tick);
		myTimer.dispose();
		myTimer = null;
	}

	@Override
	protected void doPlay(boolean value) {
		if (value) {
			// Without this reset, the first tick after a pause would get a dt covering the whole
			// pause and jump the horse.
			myLastTimer = System.currentTimeMillis();
		}
		validateTimer();
	}

	@Override
	protected void doStart() {
		ScriptGroup script = new ScriptGroup();
		if (getHorse().firstLeg != 0) {
			script.add(new HorseStopScript(getHorse()));
		}
		// A head sub-script is added only when a direction is requested and it differs from the
		// current head state.
		if (headDirection != 0 && getHorse().headDown != (headDirection == 4)) {
			HorseHeadScript headScript = new HorseHeadScript(getHorse());
			headScript.direction = headDirection;
			script.add(headScript);
		}
		if (script.size() != 0) {
			runSubScript(script, onSubScriptFinish);
		}
		else {
			fly();
		}
	}

	public void wingsFlap() {
		if (!myFly) return;
		// Flaps before fly() has started are ignored. Every flap during flight resets the speed to
		// -5, even while galloping.
		myYSpeed = -5;
		if (myRun) return;
		myRunRequest = true;
		// When the horse is idle, the run request is applied now instead of waiting for a control
		// point.
		if (myActor.isIdle()) {
			controlPoint();
		}
	}
}
