/*
 * Raises or lowers the horse's head by playing the head_down clip forward to lower it or backward
 * to raise it. doStart finishes at once if the head is already in the target position, and stops
 * walking legs first otherwise. On normal completion doFinish records the new head state and
 * raises a control point. A cancelled run leaves headDown unchanged.
 */
package yo.lib.gl.animals.horse.script;

import app.core.script.Script;
import app.core.script.ScriptGroup;

import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackScript;

import yo.lib.gl.animals.horse.Horse;

public class HorseHeadScript extends HorseScript {
	// 3 - head up, 4 - head down
	public int direction = 3;
	
	private TrackScript myTrackScript;

	private Script.Callback onSubScriptFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			startTrack();
		}
	};
	
	private Script.Callback onTrackScriptFinish = new Script.Callback() {
		@Override
		public void onEvent(Script script) {
			// A track finish that arrives after this script has stopped running is ignored.
			if (!myIsRunning) return;
			finish();
		}
	};

	public HorseHeadScript(Horse horse) {
		super(horse);
	}

	private void startTrack() {
		Horse horse = getHorse();
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.script);
		MovieClipPlayer track = getHorse().getTrackStack().selectTrackByName("head_down");
		if (direction == 4) {
			track.setForward(true);
		}
		else {
			track.setForward(false);
		}
		myTrackScript = new TrackScript(track);
		myTrackScript.setPlay(isPlay());
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.start();
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		// Finishing early still runs doFinish, which re-sets the same headDown value and raises a
		// control point.
		if (horse.headDown ==  (direction == 4)) {
			finish();
			return;
		}
		ScriptGroup script = new ScriptGroup();
		if (horse.firstLeg != 0) {
			script.add(new HorseStopScript(horse));
		}
		if (script.size() != 0) {
			runSubScript(script, onSubScriptFinish);
		}
		else {
			startTrack();
		}
	}

	@Override
	protected void doPlay(boolean value) {
		if (myTrackScript != null) {
			myTrackScript.setPlay(value);
		}
	}

	@Override
	protected void doFinish() {
		if (myTrackScript != null) {
			myTrackScript.cancel();
		}
		// A cancelled head move must not claim the head reached its target.
		if (isCancelled()) return;
		Horse horse = getHorse();
		horse.headDown = (direction == 4);
		horse.controlPoint();
	}

}
