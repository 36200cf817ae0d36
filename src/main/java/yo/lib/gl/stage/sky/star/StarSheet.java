/*
 * Lays out stars in rebuild() whenever the texture, density or size changes, and always throws
 * away the old sprites first. A timer fires every 100 ms while the sheet is enabled, and each
 * firing moves every star's twinkle phase on if play is set. Enabling runs the timer, and play
 * gates its work; both must be on for the stars to twinkle.
 */
package yo.lib.gl.stage.sky.star;

import java.util.ArrayList;
import java.util.Random;

import app.render.BaseTexture;
import app.render.TextureRegion;
import app.render.TextureSprite;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

/**
 * A sheet of stars above its origin: it spreads upward, from y=0 to y=-height. Stars are placed
 * from a fixed seed, so the same size always gives the same sky. While enabled and playing the
 * stars twinkle.
 */
public class StarSheet extends DisplayObjectContainer {
	/**
	 * Sky area, in square pixels, that holds one star at density 1.
	 */
	private static final float AREA_PER_STAR = 2500;
	/**
	 * Twinkle step in ms; it is also the time added to each star's phase per firing.
	 */
	private static final long TWINKLE_DELAY_MS = 100;
	private static final long SEED = 20130821;

	public boolean play = false;
	private BaseTexture myTexture;
	private float myDensity = 1;
	private float myWidth = 0;
	private float myHeight = 0;
	private boolean myIsEnabled = false;
	private final ArrayList<Star> myStars = new ArrayList<>();
	private final Random myTwinkleRandom = new Random();
	private final Timer myTwinkleTimer = new Timer(TWINKLE_DELAY_MS);

	private final Listener<Event> onTwinkle = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// While play is off the timer still fires, but the stars keep their alpha.
			if (!play) return;
			for (Star star : myStars) {
				// Example: a star with speed 2 moves on 0.2 radians per firing. Its alpha swings
				// between 0.6 and 1 times its brightness.
				star.phase += star.speed * TWINKLE_DELAY_MS / 1000f;
				float k = (float) (0.5 + 0.5 * Math.sin(star.phase));
				star.sprite.setAlpha(star.brightness * (0.6f + 0.4f * k));
			}
		}
	};

	public StarSheet() {
		name = "StarSheet";
		myTwinkleTimer.getTickEvent().add(onTwinkle);
	}

	public void setTexture(BaseTexture texture) {
		if (myTexture == texture) return;
		myTexture = texture;
		rebuild();
	}

	public void setDensity(float value) {
		if (myDensity == value) return;
		myDensity = value;
		rebuild();
	}

	public void setSize(float width, float height) {
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		rebuild();
	}

	/**
	 * The twinkle timer runs only while enabled.
	 */
	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		myTwinkleTimer.setRunning(value);
	}

	private void rebuild() {
		for (Star star : myStars) {
			removeChild(star.sprite);
			star.sprite.dispose();
		}
		myStars.clear();
		// With no texture or no positive size the sheet stays empty.
		if (myTexture == null || myWidth <= 0 || myHeight <= 0) return;
		// Example: 800 × 300 at density 1 gives 240000 / 2500 = 96 stars.
		int count = Math.round(myDensity * myWidth * myHeight / AREA_PER_STAR);
		// The fixed seed gives the same positions, sizes and phases on every rebuild of the same
		// size and density.
		Random random = new Random(SEED);
		TextureRegion region = new TextureRegion(myTexture, null);
		for (int i = 0; i < count; i++) {
			TextureSprite sprite = new TextureSprite(region);
			sprite.setX(random.nextFloat() * myWidth);
			// Fewer stars near the horizon, where the air is thick.
			float h = (float) Math.sqrt(random.nextFloat());
			sprite.setY(-h * myHeight);
			float scale = 0.4f + 0.6f * random.nextFloat();
			sprite.setScaleX(scale * sprite.getScaleX());
			sprite.setScaleY(scale * sprite.getScaleY());
			// Brightness runs from 0.3 up to 1 and shrinks with h, so stars near the horizon are
			// dimmer. The speed is 1..4 radians per second.
			Star star = new Star(sprite, 0.3f + 0.7f * random.nextFloat() * h,
				(float) (random.nextFloat() * Math.PI * 2), 1 + 3 * random.nextFloat());
			sprite.setAlpha(star.brightness);
			myStars.add(star);
			addChild(sprite);
		}
	}

	@Override
	public void dispose() {
		// The timer stops and drops its listener, so no firing reaches the stars after dispose.
		myTwinkleTimer.stop();
		myTwinkleTimer.getTickEvent().remove(onTwinkle);
		myStars.clear();
		super.dispose();
	}

	private static class Star {
		final TextureSprite sprite;
		final float brightness;
		float phase;
		final float speed;

		Star(TextureSprite sprite, float brightness, float phase, float speed) {
			this.sprite = sprite;
			this.brightness = brightness;
			this.phase = phase;
			this.speed = speed;
		}
	}
}
