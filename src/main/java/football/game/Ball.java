/*
 * Adds to the ball physics a hit radius kept for the shoe, a radius mapped onto both sprite scale
 * and height, and a time factor applied to every update. dispose sets a flag that makes later
 * updates do nothing.
 */
package football.game;

import app.render.TextureSprite;

/**
 * The ball in play: its physics with a size (radius at rest), a reach for the shoe (hit radius)
 * and a speed factor that quickens it as the game gets harder. Once disposed it no longer moves.
 */
public class Ball extends BallPhysics {
	private float hitRadius = 0;
	private float speedFactor = 1;
	private boolean disposed = false;

	public Ball(FootballGame game, TextureSprite sprite) {
		super(game, sprite);
	}

	/**
	 * The radius at rest: the sprite's size when the ball is on the ground.
	 */
	public void setRadius(float value) {
		setScale(value);
		setHeight(value);
	}

	public float getRadius() {
		return getScale();
	}

	public void setHitRadius(float value) {
		hitRadius = value;
	}

	public float getHitRadius() {
		return hitRadius;
	}

	/**
	 * The ball's time runs this many times faster; NaN keeps it at normal speed.
	 */
	public void setSpeedFactor(float value) {
		speedFactor = Float.isNaN(value) ? 1 : value;
	}

	/**
	 * The ball rises towards the viewer to its full size.
	 */
	public void kick() {
		kick(Float.NaN);
	}

	@Override
	public void update(long deltaTime) {
		if (disposed) return;
		// Elapsed time is scaled and rounded: 16 ms at factor 1.5 advances the physics by 24 ms.
		super.update(Math.round(deltaTime * speedFactor));
	}

	public void dispose() {
		disposed = true;
		stop();
	}
}
