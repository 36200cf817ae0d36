/*
 * Drives the walk cycle, where each end of the clip counts as one step. At each step it flips
 * firstLeg between 1 and 2, moves the clip's frame range to the other half of the cycle, raises a
 * control point and calls onStep. It then either turns the ticker back on or finishes once the
 * step count runs out. A step count of -1 walks forever, while 0 is logged and finishes at once.
 */
package yo.lib.gl.animals.horse.script;

import app.core.DebugLog;
import app.core.script.Script;

import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackStack;

import yo.lib.gl.animals.horse.Horse;

public class HorseStepScript extends HorseScript {
	public Script.Callback onStep;
	
	private MovieClipPlayer.FrameListener handleClipEnd = new MovieClipPlayer.FrameListener() {
		@Override
		public void onEvent(MovieClipPlayer clip) {
			Horse horse = getHorse();
			int firstLeg = horse.firstLeg;
			// Toggles the leg: 1 becomes 2, and any other value, including 0, becomes 1.
			firstLeg = (firstLeg == 1) ? 2 : 1;
			horse.firstLeg = firstLeg;
			updateTrackForFirstLeg(clip);
			horse.controlPoint();
			// Control-point or onStep handlers can end this script, so the check runs again after
			// each of them before the next step is scheduled.
			if (!myIsRunning) return;
			if (onStep != null) onStep.onEvent(HorseStepScript.this);
			if (!myIsRunning) return;
			boolean repeat = false;
			if (myStepCount == -1) {
				repeat = true;
			}
			else {
				// Worked count: 3 becomes 2, then 1, then 0, so the script finishes after the
				// third step.
				myStepCount--;
				repeat = (myStepCount != 0);
			}
			if (repeat) {
				clip.setTickerEnabled(true);
			}
			else {
				finish();
			}
		}
	};
	
	private MovieClipPlayer myTrack;
	private int myStepCount = -1;
	private int myFps = 30;
	
	public HorseStepScript(Horse horse) {
		super(horse);
		
	}
	
	private void updateTrackForFirstLeg(MovieClipPlayer track) {
		Horse horse = getHorse();
		// These are the frame counts of the role-0 walk clip, which is split at half.
		int frames = horse.headDown ? 81 : 33;
		if (horse.firstLeg == 1) {
			if (horse.getRole() == 0) {
				// For role 0 head-up, the first leg plays frames 2..16 and the second starts at
				// 17. Head-down with 81 frames gives 2..40 and then 41 onward. Roles other than 0
				// and 1 keep the clip's range unchanged.
				track.setStartFrame(2);
				track.setEndFrame((int)Math.floor(frames / 2.0f));
			}
			else if (horse.getRole() == 1) {
				if (horse.headDown) {
					track.setStartFrame(1);
					track.setEndFrame(52);
				}
				else {
					track.setStartFrame(2);
					track.setEndFrame(23);
				}
			}
		}
		else {
			if (horse.getRole() == 0) {
				track.setStartFrame((int)(Math.floor(frames / 2.0f) + 1));
				track.setEndFrame(-1);
			}
			else if (horse.getRole() == 1) {
				if (horse.headDown) {
					track.setStartFrame(52);
					track.setEndFrame(-1);
				}
				else {
					track.setStartFrame(24);
					track.setEndFrame(-1);
				}
			}
		}
	}

	@Override
	protected void doCancel() {
		// Stops the clip from advancing, so handleClipEnd gets no further steps.
		myTrack.setTickerEnabled(false);
	}

	@Override
	protected void doPlay(boolean value) {
		// myTrack is set only in doStart, so play changes before the start are ignored.
		if (!myIsRunning) return;
		myTrack.setTickerEnabled(value);
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		if (horse.isDisposed()) throw new RuntimeException("disposed, horse.script=" + horse.script);
		TrackStack trackStack = horse.getTrackStack();
		if (myStepCount == 0) {
			DebugLog.logSevere("HorseStepScript.doStart(), unexpected step count=" + myStepCount);
			finish();
			return;
		}
		MovieClipPlayer track = trackStack.selectTrackByName(horse.headDown ? "walk_head_down" : "walk");
		updateTrackForFirstLeg(track);
		// The frame rate is divided by the UI scale, so 30 fps at uiScale 1.5 becomes 20. The int
		// cast truncates any fraction.
		track.setFrameRate((int)(myFps / DebugLog.uiScale));
		track.listener = handleClipEnd;
		track.setTickerEnabled(isPlay());
		myTrack = track;
	}

	public void setStepCount(int value) {
		myStepCount = value;
	}

	public int getFps() {
		return myFps;
	}

	public MovieClipPlayer getTrack() {
		return myTrack;
	}

	public void setFps(int value) {
		myFps = value;
	}

}
