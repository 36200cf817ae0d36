/*
 * Twelve strips sit in one cloth container. A timer that runs only while the flag is on stage
 * advances a phase, and updateStrips turns phase, wind and height into each strip's vertical
 * offset. setSize and setWindSpeed redraw at once, so a change shows without waiting for a tick.
 */
package rs.lib.gl.effect;

import app.render.BaseTexture;
import app.render.TextureRegion;
import app.render.TextureSprite;

import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

/**
 * A cloth flag hung from its left edge: the texture is cut into vertical strips that ripple in a
 * wave running away from the pole. The stronger the wind, the faster and wider the ripple; with no
 * wind the cloth hangs still. A wind from the other side turns the flag round the pole.
 */
public class Flag extends DisplayObjectContainer {
	private static final int STRIP_COUNT = 12;
	/**
	 * Tick interval in ms; the phase step also counts each tick as this long, so the ripple speed
	 * assumes ticks come at this rate.
	 */
	private static final long TICK_MS = 33;

	private final TextureSprite[] myStrips = new TextureSprite[STRIP_COUNT];
	private final DisplayObjectContainer myCloth = new DisplayObjectContainer();
	private final Timer myTimer = new Timer(TICK_MS);
	private float myWidth = 0;
	private float myHeight = 0;
	private float myWindSpeed = 0;
	private float myPhase = 0;

	private final Listener<Event> tick = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			// Frequency in cycles per second is 0.3 + 0.15 × |wind|, capped at 3 from |wind| 18
			// up. Wind 10 gives 1.8, so the phase grows by 2π × 1.8 × 0.033 ≈ 0.37 rad per tick.
			myPhase += (float) (Math.PI * 2) * Math.min(3, 0.3f + Math.abs(myWindSpeed) * 0.15f) * TICK_MS / 1000f;
			updateStrips();
		}
	};

	public Flag(BaseTexture texture) {
		float w = texture.getWidth();
		float h = texture.getHeight();
		float stripWidth = w / STRIP_COUNT;
		for (int i = 0; i < STRIP_COUNT; i++) {
			// Strip i shows texture columns i × w/12 to (i + 1) × w/12; a 120 px texture gives
			// strips 10 px wide.
			TextureSprite strip = new TextureSprite(new TextureRegion(texture, new Rectangle(i * stripWidth, 0, stripWidth, h)));
			myStrips[i] = strip;
			myCloth.addChild(strip);
		}
		addChild(myCloth);
		myTimer.getTickEvent().add(tick);
		setSize((int) w, (int) h);
	}

	public void setSize(int width, int height) {
		myWidth = width;
		myHeight = height;
		float stripWidth = myWidth / STRIP_COUNT;
		for (int i = 0; i < STRIP_COUNT; i++) {
			TextureSprite strip = myStrips[i];
			// a strip overlaps the next a little, so no gap opens in the wave
			strip.setWidth(stripWidth + 1);
			strip.setHeight(myHeight);
			strip.setX(i * stripWidth);
		}
		updateStrips();
	}

	public void setWindSpeed(float value) {
		myWindSpeed = value;
		// Mirrors the cloth in x about its origin, where the pole is. The amplitude uses |value|,
		// so the ripple is the same on both sides.
		myCloth.setScaleX(value < 0 ? -1 : 1);
		updateStrips();
	}

	public float getWindSpeed() {
		return myWindSpeed;
	}

	private void updateStrips() {
		// The amplitude reaches its full 8% of the height at |wind| 10. Height 100 with wind 5
		// gives 0.5 × 100 × 0.08 = 4 px.
		float amplitude = Math.min(1, Math.abs(myWindSpeed) / 10f) * myHeight * 0.08f;
		for (int i = 0; i < STRIP_COUNT; i++) {
			// k runs from 0 at the pole strip to 1 at the last strip, so strip 0 never moves and
			// the cloth holds one full wavelength.
			float k = i / (float) (STRIP_COUNT - 1);
			// the cloth is held at the pole, so the ripple grows towards the free edge
			myStrips[i].setY((float) Math.sin(myPhase - k * Math.PI * 2) * amplitude * k);
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myTimer.start();
	}

	@Override
	protected void doStageRemoved() {
		myTimer.stop();
		super.doStageRemoved();
	}

	@Override
	protected void doDispose() {
		myTimer.getTickEvent().remove(tick);
		myTimer.stop();
		super.doDispose();
	}
}
