/*
 * Moves the plane's actor each frame from its velocities and the time since the last frame, then
 * steers the looping jet sound from the new position. doStart sets the clock and creates the
 * sound, doPlay keeps both in step with pausing, and doFinish releases the sound.
 */
package app.airport;

import app.audio.AudioSession;
import app.audio.PooledSound;
import app.core.DebugLog;

import rs.lib.gl.actor.Actor;
import rs.lib.mp.event.Event;

/**
 * A plane flying low over the airport: it sinks at vy towards the runway, never below groundY, and
 * crosses the land from side to side; the jet sound pans with it and fades out beyond the land.
 * The script finishes when the plane is past minWorldX or maxWorldX.
 */
public class CutterSpawner extends PlaneChildPart {
	public float minWorldX = 0;
	public float maxWorldX = 100;
	public float groundY = 0;
	private PooledSound jetSound;

	public CutterSpawner(PlanePart plane) {
		super(plane);
	}

	@Override
	protected void update(Event e) {
		Actor dob = getActor();
		long now = System.currentTimeMillis();
		// Milliseconds since the last frame, divided by DebugLog.uiScale; vx and vy are per
		// second, hence the / 1000 below.
		float t = (now - lastTime) / DebugLog.uiScale;
		lastTime = now;
		float x = dob.getWorldX() + dob.vx * t / 1000;
		dob.setWorldX(x);
		float y = dob.getWorldY() + dob.vy * t / 1000;
		dob.setWorldY(Math.min(y, groundY));
		// && binds tighter than ||, so only the edge the plane flies toward counts, and a plane
		// starting beyond the far edge still crosses.
		if (dob.vx > 0 && x > maxWorldX || dob.vx < 0 && x < minWorldX) {
			finish();
			return;
		}
		if (jetSound != null) {
			float landWidth = host.getView().land.getWidth();
			// Maps x over the land from -1 at the left edge to +1 at the right; with landWidth
			// 1000, x 250 gives -0.5.
			float pan = x / landWidth * 2 - 1;
			float outside = Math.max(0, Math.max(-x, x - landWidth));
			// Full volume over the land, falling linearly to 0 at half a land width outside; x
			// 1250 on a 1000-wide land gives 0.5, so volume 0.25 and pan clamped to 1.
			float volumeFactor = Math.max(0, 1 - outside / (landWidth / 2));
			jetSound.setPan(Math.min(1, Math.max(-1, pan)));
			jetSound.setVolume(volumeFactor * 0.5f);
		}
	}

	@Override
	protected void doStart() {
		lastTime = System.currentTimeMillis();
		AudioSession sm = host.getSoundManager();
		if (sm != null) {
			jetSound = new PooledSound(sm, "yolib/jet1_loop.ogg");
			jetSound.loop = 1;
			// Starts silent; the first update sets the real volume and pan.
			jetSound.setVolume(0);
			jetSound.setEnabled(isPlay());
			jetSound.setPlayRequested(true);
		}
	}

	@Override
	protected void doPlay(boolean play) {
		// Resetting the clock on resume keeps the paused time out of the next step, so the plane
		// doesn't jump.
		if (play) lastTime = System.currentTimeMillis();
		if (jetSound != null) jetSound.setEnabled(play);
	}

	@Override
	protected void doFinish() {
		if (jetSound != null) {
			jetSound.release();
			jetSound = null;
		}
	}
}
