/*
 * Pairs a life-icon sprite with the rotation it gains per millisecond.
 */
package football.game;

import app.render.TextureSprite;

public class SpinningBall {

	public TextureSprite sprite;

	public float spinSpeed = 0.001f;

}
