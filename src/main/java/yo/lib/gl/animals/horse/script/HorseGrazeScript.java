/*
 * Plays the grazing loop. doStart lowers the head and puts the legs into stance when needed, then
 * startTrack loops a graze clip that matches firstLeg. Each clip end either raises a control point
 * or, once the optional life timer has fired, finishes the script. This means grazing always ends
 * at a clip boundary. Without setLifeDelaySec, the loop runs until the script is finished from
 * outside.
 */
package yo.lib.gl.animals.horse.script;

import app.core.script.Script;
import app.core.script.ScriptGroup;

import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackScript;
import rs.lib.gl.display.TrackStack;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

import yo.lib.gl.animals.horse.Horse;

public class HorseGrazeScript extends HorseScript {
	private TrackScript myTrackScript;
	private Timer myTimer;
	/**
	 * The value is in seconds. -1 means no time limit.
	 */
	private long myLifeDelaySec = -1;
	private boolean myIsLifeOver = false;
	
	private Script.Callback onSubScriptFinish = new Script.Callback() {	
		@Override
		public void onEvent(Script script) {
			// start track
			startTrack();
		}
	};
	
	private MovieClipPlayer.FrameListener handleClipEnd = new MovieClipPlayer.FrameListener() {
		@Override
		public void onEvent(MovieClipPlayer clip) {
			// The timer only sets myIsLifeOver. The script finishes here, at the end of a loop, so
			// a clip is never cut mid-loop.
			if (myIsLifeOver) {
				finish();
			}
			else {
				getHorse().controlPoint();
			}
		}
	};
	
	private Listener tick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			myIsLifeOver = true;
		}
	};

	public HorseGrazeScript(Horse horse) {
		super(horse);
	}
	
	private void startTrack() {
		// firstLeg 1 picks the left clip; any other value, including 0, picks the right clip.
		String name = (getHorse().firstLeg == 1) ? "graze_left" : "graze_right";
		TrackStack trackStack = getHorse().getTrackStack();
		if (trackStack.isDisposed()) throw new IllegalStateException("trackStack is already disposed");
		MovieClipPlayer trackClip1 = trackStack.selectTrackByName(name);
		
		myTrackScript = new TrackScript(trackClip1);
		// A repeat count of -1 loops the clip until it is cancelled.
		myTrackScript.setRepeatCount(-1);
		myTrackScript.externalListener = handleClipEnd;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		if (myLifeDelaySec != -1) {
			// The timer is one-shot with a period in milliseconds, so a 4 second life gives 4000
			// ms and one tick.
			myTimer = new Timer(myLifeDelaySec * 1000, 1);
			myTimer.getEventDispatcher().addEventListener(tick);
			validateTimer();
		}
	}
	
	@Override
	protected void doStart() {
		ScriptGroup script = new ScriptGroup();
		// HorseHeadScript stops walking legs before moving the head, so a start script is queued
		// after it to bring the legs back to stance.
		if (!getHorse().headDown) {
			HorseHeadScript headScript = new HorseHeadScript(getHorse());
			headScript.direction = 4;
			script.add(headScript);
			script.add(new HorseStartScript(getHorse()));
		}
		else if (getHorse().firstLeg == 0){
			script.add(new HorseStartScript(getHorse()));
		}
		if (script.size() != 0) {
			runSubScript(script, onSubScriptFinish);
		}
		else {
			startTrack();
		}
	}

	private void validateTimer() {
		if (myTimer == null) return;
		myTimer.setPlay(myIsPlay);
	}

	@Override
	protected void doPlay(boolean value) {
		// Before startTrack runs there is neither a track nor a timer to pause.
		if (myTrackScript == null) return;
		myTrackScript.setPlay(value);
		validateTimer();
	}
	
	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.dispose();
			myTimer.getEventDispatcher().removeEventListener(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			// The listener is detached before cancelling so that no clip-end callback reaches this
			// finished script.
			myTrackScript.externalListener = null;
			myTrackScript.cancel();
			myTrackScript = null;
		}
	}

	public void setLifeDelaySec (long value) {
		myLifeDelaySec = value;
	}
}
