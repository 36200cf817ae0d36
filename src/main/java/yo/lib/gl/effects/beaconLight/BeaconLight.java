/*
 * Draws a beacon from two sprites and fakes its rotation in 2D. The beam's horizontal scale
 * follows the cosine of the angle, and the lamp's alpha follows the sine. tick() derives the angle
 * from elapsed time rather than stepping it per call, so skipped frames do not slow the turn, and
 * setAngle restarts that clock from the new angle. The scale, length and angle setters redraw
 * through update().
 */
package yo.lib.gl.effects.beaconLight;

import app.render.TextureSprite;

import rs.lib.mp.color.ColorMath;
import rs.lib.mp.display.DisplayObjectContainer;

/**
 * A turning beacon seen from the side: a lamp and a beam that sweeps round. The beam is longest and
 * brightest when it points across the view and shrinks to nothing as it turns towards or away from
 * the viewer; the lamp flares when the beam faces the viewer. The angle follows the time given to
 * tick(): angleDelta degrees every 33 ms from the start angle. ctv is the colour transform of the
 * light, applied by ctvUpdated().
 */
public class BeaconLight extends DisplayObjectContainer {
	/**
	 * One frame at 30 frames a second, in milliseconds.
	 */
	private static final float FRAME_MS = 33.333332f;

	public final float[] ctv = ColorMath.createIdentity();

	private final TextureSprite myLamp;
	private final TextureSprite myRay;
	private float myVectorScale = 1;
	private float myRayLength = 100;
	private float myAngleDelta = 3;
	private float myStartAngle = 0;
	private float myAngle = 0;
	private long myStartTime = -1;

	public BeaconLight(TextureSprite lamp, TextureSprite ray) {
		myLamp = lamp;
		myRay = ray;
		// the beam turns round the lamp, from its left middle
		ray.setPivotX(0);
		ray.setPivotY(ray.getHeight() / 2);
		lamp.setPivotX(lamp.getWidth() / 2);
		lamp.setPivotY(lamp.getHeight() / 2);
		addChild(ray);
		addChild(lamp);
		update();
	}

	public void setVectorScale(float value) {
		myVectorScale = value;
		update();
	}

	public float getVectorScale() {
		return myVectorScale;
	}

	public void setRayLength(float value) {
		myRayLength = value;
		update();
	}

	/**
	 * Degrees turned every frame of 33 ms.
	 */
	public void setAngleDelta(float value) {
		myAngleDelta = value;
	}

	/**
	 * The angle in degrees; 0 points right across the view, 90 at the viewer.
	 */
	public void setAngle(float value) {
		myStartAngle = value;
		myAngle = value;
		myStartTime = -1;
		update();
	}

	public float getAngle() {
		return myAngle;
	}

	/**
	 * time: the ticker time in milliseconds.
	 */
	public void tick(long time) {
		// The first tick after construction or setAngle fixes the start time.
		if (myStartTime == -1) myStartTime = time;
		// Example: delta 3, 1000 ms after the start, gives 3 × 1000 / 33.33 = 90 degrees; Java's %
		// keeps the sign of its left side, so a negative delta gives angles below zero.
		myAngle = (myStartAngle + myAngleDelta * (time - myStartTime) / FRAME_MS) % 360;
		update();
	}

	public void ctvUpdated() {
		myLamp.setColorTransform(ctv);
		myRay.setColorTransform(ctv);
	}

	private void update() {
		double a = Math.toRadians(myAngle);
		float across = (float) Math.cos(a);
		float toViewer = (float) Math.sin(a);
		// scaleX is overwritten below, so the unscaled width is recovered first by dividing by the
		// current scale; a zero scale is treated as 1 to keep the division finite.
		float w = myRay.getWidth() / Math.abs(myRay.getScaleX() == 0 ? 1 : myRay.getScaleX());
		if (w <= 0) w = 1;
		// Example: ray length 100, unscaled width 50 and angle 60 give scaleX 2 × 0.5 = 1; between
		// 90 and 270 degrees the cosine is negative and the beam points left.
		myRay.setScaleX(myRayLength / w * across);
		// The beam fades with its length and is invisible at 90 and 270 degrees.
		myRay.setAlpha(Math.abs(across));
		// Lamp alpha runs from 0.6 while the beam turns away (negative sine) up to 1.0 at 90
		// degrees.
		myLamp.setAlpha(0.6f + 0.4f * Math.max(0, toViewer));
	}
}
