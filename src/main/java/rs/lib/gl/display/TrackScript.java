/*
 * Runs a MovieClipPlayer as a script that finishes after repeatCount listener events, or loops
 * without end when repeatCount is -1. Starting rewinds to the start or end frame by direction,
 * installs the listener and enables ticking per play state. Cancel and finish stop ticking and
 * detach the listener.
 */
package rs.lib.gl.display;

import app.core.DebugLog;
import app.core.script.Script;

public class TrackScript extends Script {
	private MovieClipPlayer track;
	private int repeatCount = 1;
	public MovieClipPlayer.FrameListener externalListener;
	private MovieClipPlayer.FrameListener trackListener = new MovieClipPlayer.FrameListener() {
		@Override
		public void onEvent(MovieClipPlayer movieClip) {
			// The external listener hears every event before the repeat count is touched.
			if (externalListener != null) externalListener.onEvent(movieClip);

			if (!myIsRunning) return;
			if (repeatCount == -1) {
				track.setTickerEnabled(isPlay());
				return;
			}
			
			repeatCount--;
			if (repeatCount == 0) {
				finish();
			}
		}
	};

	public TrackScript (MovieClipPlayer track) {
		this.track = track;
	}
	
	@Override
	protected void doCancel() {
		track.setTickerEnabled(false);
		track.listener = null;
	}

	@Override
	protected void doFinish() {
		track.setTickerEnabled(false);
		track.listener = null;
	}

	@Override
	protected void doPlay(boolean value) {
		if (!myIsRunning) return;
		track.setTickerEnabled(value);
	}
	
	@Override
	protected void doStart() {
		if (track == null) {
			DebugLog.logSevere("TrackScript.doStart(), myTrack missing");
			return;
		}
		
		if (track.isForward()) {
			track.gotoStartFrame();
		} else {
			track.gotoEndFrame();
		}
		track.listener = trackListener;
		

		if (repeatCount == -1) {
			track.setLoop(true);
		}
		track.setTickerEnabled(isPlay());
	}
	
	public void setRepeatCount(int value) {
		// Zero is rejected with a log and leaves the count unchanged; -1 means loop.
		if (value == 0) {
			DebugLog.logSevere("TrackScript.repeatCount(), unexpected repeatCount, n=" + value);
			return;
		}
		repeatCount = value;
	}
}
