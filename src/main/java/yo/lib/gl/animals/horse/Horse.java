/*
 * Drives one animal actor through scripts. The content is a TrackStack of the named clips.
 * runScript replaces the running script at once. runScriptSmooth parks a script until the actor is
 * idle or until controlPoint(), which HorseTurnScript calls when a turn ends. Scripts read and
 * update the shared pose fields firstLeg and headDown, setPlay passes pause and resume on to the
 * current script, and dispose cancels the script and drops any waiting one.
 */
package yo.lib.gl.animals.horse;

import app.core.script.Script;
import app.render.AnimatedTexture;

import rs.lib.gl.actor.Actor;
import rs.lib.gl.display.HorseSource;
import rs.lib.gl.display.MovieClipPlayer;
import rs.lib.gl.display.TrackScript;
import rs.lib.gl.display.TrackStack;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * A walking animal (role 0 a horse, 1 a cow) drawn by a stack of animation tracks. It runs one
 * script at a time; the scripts report control points (the end of a stride or a clip), where a
 * script asked for with runScriptSmooth() takes over, so that a stride is never cut.
 * firstLeg is 0 while the legs stand together, otherwise the leg (1 or 2) that leads.
 */
public class Horse extends Actor {
	/**
	 * Names looked up with selectTrackByName; the start and stop clips come in left and right
	 * forms for the leading leg, and createStopTrackScript builds its names from the same parts.
	 */
	public static final String[] TRACK_NAMES = new String[] {
		"walk", "walk_head_down",
		"start_walk_left", "start_walk_right", "start_walk_head_down_left", "start_walk_head_down_right",
		"stop_walk_left", "stop_walk_right", "stop_walk_head_down_left", "stop_walk_head_down_right",
		"head_down", "graze_left", "graze_right", "turn", "turn_head_down"
	};

	public Script script;
	public float vectorScale = 1;
	public int firstLeg = 0;
	public boolean headDown = false;
	public final Signal<Event> onControlPoint = new Signal<Event>();

	private final int myRole;
	private final TrackStack myTrackStack;
	private boolean myIsIdle = false;
	private Script mySmoothScript;

	public Horse(int role, AnimatedTexture[] animations) {
		super(new TrackStack(animations));
		myRole = role;
		// content is the TrackStack passed to super, kept here with its own type.
		myTrackStack = (TrackStack) content;
		// Standing pose: the first frame of the head track, head up.
		MovieClipPlayer track = myTrackStack.selectTrackByName("head_down");
		// selectTrackByName may return null, so a stack without this clip is left as it is.
		if (track != null) track.gotoStartFrame();
	}

	public static HorseSource createHorseSource(int role, TextureAtlas atlas) {
		// role is not read, so every role gets the same track names.
		return new HorseSource(atlas, TRACK_NAMES);
	}

	public int getRole() {
		return myRole;
	}

	public TrackStack getTrackStack() {
		return myTrackStack;
	}

	/**
	 * Tells the listeners that the current move has reached a point where it may be changed, then
	 * starts the script waiting in runScriptSmooth(), if any.
	 */
	public void controlPoint() {
		onControlPoint.dispatch(null);
		// Listeners are told first, before a waiting script replaces the current one.
		Script next = mySmoothScript;
		if (next == null) return;
		mySmoothScript = null;
		runScript(next);
	}

	/**
	 * Cancels the current script and starts this one at once.
	 */
	public void runScript(Script value) {
		mySmoothScript = null;
		Script old = script;
		script = value;
		myIsIdle = false;
		// script already points to the new one when the old one is cancelled, so anything the
		// cancel triggers sees the new script as current.
		if (old != null) old.cancel();
		// The new script starts paused when the actor is paused.
		value.setPlay(isPlay());
		value.start();
	}

	/**
	 * Starts the script at the next control point of the running one, or at once when the horse
	 * stands idle.
	 */
	public void runScriptSmooth(Script value) {
		if (isIdle()) {
			runScript(value);
			return;
		}
		// A later call replaces a waiting script, so only the last one asked for runs.
		mySmoothScript = value;
	}

	@Override
	public boolean isIdle() {
		// Idle when setIdle said so, when there is no script, or when the script has stopped
		// running; runScript clears the flag.
		return myIsIdle || script == null || !script.isRunning();
	}

	public void setIdle(boolean value) {
		myIsIdle = value;
	}

	/**
	 * The script of the clip that brings the leading leg back beside the other.
	 */
	public TrackScript createStopTrackScript() {
		// Example: head down with firstLeg 1 gives stop_walk_head_down_left, while firstLeg 0 or 2
		// gives the right-hand clip.
		String name = "stop_walk" + (headDown ? "_head_down" : "") + (firstLeg == 1 ? "_left" : "_right");
		return new TrackScript(myTrackStack.selectTrackByName(name));
	}

	/**
	 * Keeps the world position, which the scripts move, in step with the screen position.
	 */
	@Override
	public void setScreenX(float value) {
		setWorldX(value);
	}

	/**
	 * Scales the animal, keeping it turned the way it faces.
	 */
	public void setScale(float value) {
		// The facing is carried by the sign of scaleX: setScale(0.5) on a flipped animal gives
		// scaleX -0.5 and scaleY 0.5.
		content.setScaleX(isFlipX() ? -value : value);
		content.setScaleY(value);
	}

	@Override
	public void setPlay(boolean value) {
		super.setPlay(value);
		if (script != null) script.setPlay(value);
	}

	@Override
	protected void doDispose() {
		mySmoothScript = null;
		// script is nulled before the cancel, so callbacks the cancel runs find no current script
		// and isIdle reports true.
		if (script != null) {
			Script old = script;
			script = null;
			old.cancel();
		}
		super.doDispose();
	}
}
