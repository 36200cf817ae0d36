/*
 * Plays an AnimatedTexture frame by frame from its own timer between a start and an end frame,
 * forward or backward, optionally looping. The constructor stops the clip's own playback and hooks
 * tickHandler to the timer; each tick steps one frame, wraps or stops at the range edge and then
 * notifies the single listener. Methods that touch the clip must not be called after dispose,
 * which nulls it.
 */
package rs.lib.gl.display;

import app.core.DebugLog;
import app.render.AnimatedTexture;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public class MovieClipPlayer {
	public interface FrameListener {
		void onEvent(MovieClipPlayer event);
	}

	private AnimatedTexture movieClip;
	private String label;
	public FrameListener listener;
	private Timer ticker;
	// Frame numbers are 1-based, the movie clip's frame index is 0-based
	private Listener tickHandler = new Listener<Event>() {
            @Override
            public void onEvent(Event event) {
            int currentFrame;
            boolean outOfBounds = false;
            // A detached clip is only logged; the step still happens.
            if (MovieClipPlayer.this.movieClip.parent == null) {
                DebugLog.logSevere("MovieClipPlayer.tick(), myMc instanceof not added to parent, name=" + MovieClipPlayer.this.movieClip.name + ", uin=" + MovieClipPlayer.this.ticker.getUin());
            }
            currentFrame = MovieClipPlayer.this.movieClip.getCurrentFrame() + 1;
            if (MovieClipPlayer.this.forward) {
                // Forward example with frames 1..3 and no loop: ticks go 1 to 2, then 2 to 3 with
                // a notify, then the tick at 3 stops the timer and notifies again without moving.
                if (currentFrame == MovieClipPlayer.this.endFrame) {
                    outOfBounds = true;
                }
                if (outOfBounds) {
                    if (MovieClipPlayer.this.loop) {
                        currentFrame = MovieClipPlayer.this.startFrame + 1;
                    } else {
                        // Without looping the timer stops and, unless holdLastFrame is set, the
                        // frame stays on the edge.
                        MovieClipPlayer.this.ticker.stop();
                        if (MovieClipPlayer.this.holdLastFrame) {
                            currentFrame = MovieClipPlayer.this.startFrame;
                        }
                    }
                } else {
                    currentFrame++;
                    // Arriving on the end frame already counts as reaching the edge, so the
                    // listener hears it on that tick.
                    if (currentFrame == MovieClipPlayer.this.endFrame) {
                        outOfBounds = true;
                    } else {
                        outOfBounds = false;
                    }
                }
            } else {
                // Backward mirrors forward, with startFrame as the edge and endFrame - 1 as the
                // loop target.
                if (currentFrame == MovieClipPlayer.this.startFrame) {
                    outOfBounds = true;
                }
                if (outOfBounds) {
                    if (MovieClipPlayer.this.loop) {
                        currentFrame = MovieClipPlayer.this.endFrame - 1;
                    } else {
                        MovieClipPlayer.this.ticker.stop();
                        if (MovieClipPlayer.this.holdLastFrame) {
                            currentFrame = MovieClipPlayer.this.endFrame;
                        }
                    }
                } else {
                    currentFrame--;
                    if (currentFrame == MovieClipPlayer.this.startFrame) {
                        outOfBounds = true;
                    } else {
                        outOfBounds = false;
                    }
                }
            }
            // Catches a frame past the range, e.g. after setEndFrame lowers the end below the
            // current frame so the equality checks never match; only the upper end is clamped.
            if (currentFrame > MovieClipPlayer.this.endFrame) {
                DebugLog.logSevere("frame > myEndFrame, fixed");
                currentFrame = MovieClipPlayer.this.endFrame;
            }
            MovieClipPlayer.this.movieClip.setCurrentFrame(currentFrame - 1);
            if (outOfBounds) {
                MovieClipPlayer.this.notifyListener();
            }
        }
	};
	private boolean forward = true;
	private boolean loop = false;

	private boolean holdLastFrame = false;
	private int startFrame = -1;
	private int endFrame = -1;

	private void notifyListener() {
		if (this.listener != null) {
			this.listener.onEvent(this);
		}
	}

	public MovieClipPlayer(AnimatedTexture mc) {
		if (mc == null) {
			throw new RuntimeException("mc is null");
		}

		this.movieClip = mc;
		// The default range is the whole clip, 1 to its frame count.
		this.startFrame = 1;
		this.endFrame = mc.getFrameCount();
		mc.stop();
		// 33 matches the delay setFrameRate(30) would set, 1000 / 30 truncated.
		this.ticker = new Timer(33);
		this.ticker.getOnTick().add(this.tickHandler);
	}

	public void dispose() {
		this.ticker.getOnTick().removeListener(this.tickHandler);
		this.ticker.stop();
		// The clip is disposed together with the player; a clip already disposed elsewhere is left
		// alone.
		if (!this.movieClip.isDisposed()) {
			this.movieClip.dispose();
		}

		this.movieClip = null;
	}

	public void setFrameRate(int value) {
		// Delay is 1000 / fps truncated to whole milliseconds: 24 gives 41; 0 gives an infinite
		// quotient that the cast turns into Long.MAX_VALUE.
		long delay = (long) (1000.0F / value);
		this.ticker.setDelay(delay);
	}

	public void setTickerEnabled(boolean value) {
		this.ticker.setEnabled(value);
	}

	public void gotoEndFrame() {
		this.movieClip.setCurrentFrame(this.endFrame - 1);
	}

	public void gotoStartFrame() {
		this.movieClip.setCurrentFrame(this.startFrame - 1);
	}

	public boolean isForward() {
		return this.forward;
	}

	public void setLoop(boolean value) {
		this.loop = value;
	}

	public String getName() {
		// The private label takes precedence over the clip's name when not null.
		return this.label != null ? this.label : this.movieClip.name;
	}

	public AnimatedTexture getMovieClip() {
		return this.movieClip;
	}

	public void setStartFrame(int value) {
		int startFrameIn;
		// -1 selects the first frame; the clip also jumps to the new start frame at once.
		if (value == -1) {
			startFrameIn = 1;
		} else {
			startFrameIn = value;
		}

		this.startFrame = startFrameIn;
		this.movieClip.setCurrentFrame(this.startFrame - 1);
	}

	public void setForward(boolean value) {
		if (this.forward == value) {
			return;
		}

		this.forward = value;
	}

	public void setEndFrame(int value) {
		int endFrameIn;
		// -1 selects the clip's last frame; unlike setStartFrame, the clip's current frame is not
		// moved.
		if (value == -1) {
			endFrameIn = this.movieClip.getFrameCount();
		} else {
			endFrameIn = value;
		}

		this.endFrame = endFrameIn;
	}
}
