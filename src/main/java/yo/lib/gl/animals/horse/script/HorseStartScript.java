/*
 * Plays the start-walk clip that takes the legs from rest into stance, while a 33 ms timer slides
 * the horse horizontally. It finishes immediately if the legs are already in stance. On normal
 * completion it sets firstLeg to myFirstLeg, which starts at 1 and is not changed here, and raises
 * a control point.
 */
package yo.lib.gl.animals.horse.script;

import app.core.DebugLog;
import app.core.script.Script;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackScript;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

import yo.lib.gl.animals.horse.Horse;

public class HorseStartScript extends HorseScript {
	private TrackScript myTrackScript;
	private Timer myTimer;
	private float myDx = 1;
	private int myFirstLeg = 1;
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
	
	public HorseStartScript(Horse horse) {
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
		}
		// A cancelled start leaves firstLeg as it was, so the horse is still treated as at rest.
		if (isCancelled()) return;
		getHorse().firstLeg = myFirstLeg;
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
		if (getHorse().firstLeg != 0) {
			finish();
			return;
		}
		// Direction 1 moves toward smaller X, so the slide is negative.
		float dx = (getHorse().getDirection() == 1) ? -10 : 10;
		dx *= getHorse().vectorScale;
		String name;
		if (getHorse().headDown) {
			if (myFirstLeg == 1)
				name = "start_walk_head_down_left";
			else
				name = "start_walk_head_down_right";
		}
		else {
			if (myFirstLeg == 1)
				name = "start_walk_left";
			else
				name = "start_walk_right";
		}
		MovieClipPlayer track = getHorse().getTrackStack().selectTrackByName(name);
		myTrackScript = new TrackScript(track);
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		myTimer = new Timer(33);
		// Scales the total slide down to a per-tick step by dividing by the timer rate and the UI
		// scale. For example, if the rate were 33 and uiScale 1, dx 10 would give about 0.30 per
		// tick.
		myDx = dx / myTimer.getRate() / DebugLog.uiScale;
		myTimer.getEventDispatcher().addEventListener(tick);
		validateTimer();
	}

}
