/*
 * moveTo only hands the finger position to track from TouchTracker; pivotOffset is kept for other
 * code to read.
 */
package football.game;

import app.render.TextureSprite;

/**
 * The player's shoe: it follows the finger, and its velocity decides the kick. pivotOffset is how
 * far the sprite's pivot lies below its top.
 */
public class Shoe extends TouchTracker {
	public float pivotOffset = 0;

	public Shoe(FootballGame game, TextureSprite sprite) {
		super(game, sprite);
	}

	public void moveTo(float x, float y) {
		track(x, y);
	}
}
