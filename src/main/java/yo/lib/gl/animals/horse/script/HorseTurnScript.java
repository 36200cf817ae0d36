/*
 * A horse script in two stages joined by callbacks: a HorseStopScript sub-script when a leg leads,
 * then a TrackScript on the turn clip. Each callback checks myIsRunning, so a finish that arrives
 * after this script has ended is ignored. doFinish stops the clip, and only on a normal finish
 * does it flip the direction and call the horse's controlPoint, letting a waiting smooth script
 * start.
 */
package yo.lib.gl.animals.horse.script;

import app.core.script.Script;

import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackScript;

import yo.lib.gl.animals.horse.Horse;

/**
 * Turns the horse round: it stops first if walking, plays the turn clip (head up or down) and then
 * faces the other way.
 */
public class HorseTurnScript extends HorseScript {
	private TrackScript myTrackScript;

	private Script.Callback onSubScriptFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			if (!myIsRunning) return;
			startTrack();
		}
	};

	private Script.Callback onTrackScriptFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			if (!myIsRunning) return;
			finish();
		}
	};

	public HorseTurnScript(Horse horse) {
		super(horse);
	}

	private void startTrack() {
		Horse horse = getHorse();
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.script);
		MovieClipPlayer track = horse.getTrackStack().selectTrackByName(horse.headDown ? "turn_head_down" : "turn");
		if (track == null) {
			// Without the clip the turn still completes, and doFinish flips the direction.
			finish();
			return;
		}
		// setForward(true) plays the clip forwards, whatever way an earlier use left it.
		track.setForward(true);
		myTrackScript = new TrackScript(track);
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
	}

	@Override
	protected void doStart() {
		if (getHorse().firstLeg != 0) {
			runSubScript(new HorseStopScript(getHorse()), onSubScriptFinish);
			return;
		}
		startTrack();
	}

	@Override
	protected void doPlay(boolean value) {
		if (myTrackScript != null) myTrackScript.setPlay(value);
	}

	@Override
	protected void doFinish() {
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		if (isCancelled()) return;
		Horse horse = getHorse();
		// 1 becomes 2 and any other value becomes 1.
		horse.setDirection(horse.getDirection() == 1 ? 2 : 1);
		horse.controlPoint();
	}
}
