/*
 * Moves an actor horizontally at its vx speed each tick until it crosses a bound, then finishes
 * the task. doStart builds the bounds from startX and endX, each widened by half the actor's
 * width, and doTick advances the actor and clamps it at them. An optional sound follows the play
 * state, fades near both ends and pans with screen x.
 */
package rs.lib.gl.actor;

import app.core.FlingPhysics;
import app.audio.PooledSound;

public class ActorSlideTask extends ActorTask {
	public PooledSound sound;
	private float minBound = 0;
	private float maxBound = 0;
	public float startX = 0;
	public float endX = 100;
	public float panWidth = Float.NaN;
	public float fadeRange = 0;
	public float maxVolume = 1;
	
	public ActorSlideTask(Actor actor) {
		super(actor);
	}
	
	protected void updateSound() {
		// Volume ramps over fadeRange from the nearer end: startX 0, endX 100, fadeRange 50 and
		// screen x 20 give 0.4, as does x 80.
		float d1 = myActor.getScreenX() - startX;
		float d2 = endX - myActor.getScreenX();
		
		if (d1 > fadeRange) d1 = d2;
		float volumeFactor = d1 < fadeRange ? d1 / fadeRange : 1;
		
		float pan = 0;
		if (!Float.isNaN(panWidth)) {
			// Maps screen x from 0..panWidth onto pan -1..1.
			pan = getActor().getScreenX() / panWidth * 2 - 1;
		}
		
		float volume = volumeFactor * maxVolume;
		sound.setPan(pan);
		sound.setVolume(volume);
	}
	
	@Override
	protected void doFinish() {
		if (sound != null) {
			sound.setPlayRequested(false);
			sound.setEnabled(false);
			sound = null;
		}
	}
	
	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		if (sound != null) sound.setEnabled(value);
	}

	@Override
	protected void doStart() {
		FlingPhysics projector = myActor.getProjector();
		
		minBound = startX - myActor.getWidth() / 2;
		maxBound = endX + myActor.getWidth() / 2;
		
		if (projector != null) {
			minBound = projector.scaleVelocity(minBound, myActor.getWorldZ());
			maxBound = projector.scaleVelocity(maxBound, myActor.getWorldZ());
		}
		if (sound != null) {
			sound.setEnabled(myIsPlay);
			sound.setPlayRequested(true);
		}
	}
	
	@Override
	protected void doTick(long timeMillis) {
		// vx is per second: vx 200 over 50 ms moves 10; zero movement is checked against minBound.
		float dx = timeMillis * myActor.vx / 1000;
		float x = myActor.getWorldX() + dx;
		
		if (dx > 0) {
			if (x > maxBound) {
				myActor.setWorldX(maxBound);
				finish();
				return;
			}
		}
		else {
			if (x < minBound) {
				myActor.setWorldX(minBound);
				finish();
				return;
			}
		}
		myActor.setWorldX(x);
		onMove();
		if (sound != null) updateSound();
	}

	protected void onMove() {
	}
}
