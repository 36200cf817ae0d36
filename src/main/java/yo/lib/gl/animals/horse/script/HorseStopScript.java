/*
 * Brings a walking horse to rest by playing the horse's stop track while a 33 ms timer slides it
 * horizontally. It finishes immediately if firstLeg is already 0. On normal completion it sets
 * firstLeg to 0 and raises a control point, and a cancelled stop leaves the legs as they were.
 */
package yo.lib.gl.animals.horse.script;

import app.core.DebugLog;
import app.core.script.Script;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.display.TrackScript;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

import yo.lib.gl.animals.horse.Horse;

public class HorseStopScript extends HorseScript {
	private TrackScript myTrackScript;
	private Timer myTimer;
	private float myDx = 1;
	private Listener tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			Actor actor = getHorse();
			actor.setWorldX(actor.getWorldX() + myDx);
		}
	};
	private Script.Callback onTrackScriptFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			if (!myIsRunning) return;
			finish();
		}
	};
	
	public HorseStopScript(Horse horse) {
		super(horse);
	}
	
	private void validateTimer() {
		myTimer.setPlay(myIsPlay);
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.dispose();
			myTimer.getEventDispatcher().removeEventListener(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		if (isCancelled()) return;
		getHorse().firstLeg = 0;
		getHorse().controlPoint();
	}

	@Override
	protected void doPlay(boolean value) {
		if (myTrackScript == null) return;
		myTrackScript.setPlay(value);
		validateTimer();
	}

	@Override
	protected void doStart() {
		if (getHorse().firstLeg == 0) {
			finish();
			return;
		}
		// Slide distance: 25 by default, 10 for role 1, and 8 whenever the head is down, whatever
		// the role. It is negated when moving toward smaller X, so role 1, head up, direction 1
		// gives -10.
		float dx = 25;
		if (getHorse().getRole() == 1) dx = 10;
		if (getHorse().headDown) {
			getHorse().getRole();
			dx = 8;
		}
		if (getHorse().getDirection() == 1) dx = -dx;
		myTrackScript = getHorse().createStopTrackScript();
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		myTimer = new Timer(33);
		// Converts the total distance into a per-tick step, as in HorseStartScript.
		myDx = dx / myTimer.getRate() / DebugLog.uiScale;
		myTimer.getEventDispatcher().addEventListener(tick);
		validateTimer();
		
	}

}
