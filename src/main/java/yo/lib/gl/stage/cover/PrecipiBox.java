/*
 * Keeps a set of falling particle sprites that matches the current precipitation and the box size.
 * doLayout reads the weather's precipitation and turns it into a mode (snow, hail, rain or none)
 * and a particle count. When the mode changes it rebuilds every particle; otherwise it trims the
 * list or tops it up. Stage-model changes call invalidate() for weather or full changes and only
 * relight for light changes. While the box plays it listens to the stage ticker, and tick() moves
 * each particle by a depth-scaled fall and wind, wrapping it around the box.
 */
package yo.lib.gl.stage.cover;

import java.util.ArrayList;
import java.util.Random;

import app.events.ValueEvent;
import app.render.BaseTexture;
import app.render.TextureRegion;
import app.render.TextureSprite;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageTextureController;
import yo.lib.gl.stage.model.LightModel;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.model.weather.model.part.Precipitation;

/**
 * Rain, snow or hail falling over the landscape. The number of particles follows the
 * precipitation intensity and the box area; they fall while the box plays, drift with the 2d
 * wind and are lit like the air.
 */
public class PrecipiBox extends SizedObject {
	/**
	 * Box area, in square pixels, for one particle at regular intensity.
	 */
	private static final float AREA_PER_PARTICLE = 1800;
	/**
	 * Fall speeds in pixels per second for a particle of depth 1; tick() multiplies them by the
	 * particle's depth.
	 */
	private static final float RAIN_SPEED = 900;
	private static final float HAIL_SPEED = 1100;
	private static final float SNOW_SPEED = 70;
	/**
	 * Distance, in meters, at which the falling particles are lit.
	 */
	private static final float LIGHT_DISTANCE = 50;

	private final YoStage myYoStage;
	private final ArrayList<Particle> myParticles = new ArrayList<>();
	private final Random myRandom = new Random();
	/**
	 * Null before the first layout and while there is no precipitation; doLayout compares it to
	 * decide on a rebuild, and updateLight skips work while it is null.
	 */
	private String myMode = null;

	private final Listener<Event> onStageModelChange = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// The listener expects a ValueEvent whose value is a YoStageModelDelta; any other
			// event fails this cast.
			YoStageModelDelta delta = (YoStageModelDelta) ((ValueEvent) event).value;
			// A weather change may alter the mode, intensity or count, so the whole layout is
			// redone. doLayout ends with updateLight, so the light is covered in that branch too.
			if (delta.all || delta.weather) {
				invalidate();
			} else if (delta.light) {
				updateLight();
			}
		}
	};

	private final Listener<Event> onTick = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Uses the stage model ticker's own deltaMs, not a value carried by the event.
			tick(getStageModel().ticker.deltaMs);
		}
	};

	public PrecipiBox(YoStage stage) {
		myYoStage = stage;
		name = "PrecipiBox";
		// Subscribes at construction; doDispose removes this listener.
		stage.getModel().onChange.add(onStageModelChange);
	}

	private YoStageModel getStageModel() {
		return myYoStage.getModel();
	}

	/**
	 * Particle count per AREA_PER_PARTICLE for an intensity.
	 */
	private static float intensityFactor(String intensity) {
		// Any other intensity, null included, counts as regular (1). For a 300 x 600 box, heavy
		// gives round(2 * 180000 / 1800) = 200 particles and light gives 40.
		if ("light".equals(intensity)) return 0.4f;
		if ("heavy".equals(intensity)) return 2;
		return 1;
	}

	private static String modeOf(Precipitation p) {
		// Checked in this order, so snow wins over hail and hail over rain if more than one is
		// reported.
		if (p.isSnow()) return "snow";
		if (p.isHail()) return "hail";
		if (p.isRain()) return "rain";
		return null;
	}

	@Override
	protected void doContentPlay(boolean play) {
		if (play) {
			// The box gets ticks only while it plays, so a paused box keeps its particles still.
			getStageModel().ticker.onTick.add(onTick);
		} else {
			getStageModel().ticker.onTick.removeListener(onTick);
		}
	}

	@Override
	protected void doLayout() {
		Precipitation p = getStageModel().getWeather().sky.precipitation;
		String mode = modeOf(p);
		float width = getWidth();
		float height = getHeight();
		int count = 0;
		// A box that has no size yet (NaN width or height) gets no particles.
		if (mode != null && !Float.isNaN(width) && !Float.isNaN(height)) {
			count = Math.round(intensityFactor(p.intensity) * width * height / AREA_PER_PARTICLE);
		}
		// Sprites of one mode use that mode's texture and can't be reused for another, so any
		// change, including a change to no precipitation, drops them all.
		if (mode == null || !mode.equals(myMode)) {
			removeParticles();
			myMode = mode;
		}
		while (myParticles.size() > count) {
			// Removes from the end of the list, so no element shifts.
			removeParticle(myParticles.get(myParticles.size() - 1));
		}
		if (myParticles.size() < count) {
			// Reached only when count > 0, so mode is not null here. One region is shared by every
			// new particle.
			TextureRegion region = new TextureRegion(findTexture(mode), null);
			while (myParticles.size() < count) {
				addParticle(region, width, height);
			}
		}
		updateLight();
	}

	private BaseTexture findTexture(String mode) {
		YoStageTextureController tc = myYoStage.getTextureController();
		// Hail has no texture of its own and uses the rain texture.
		return "snow".equals(mode) ? tc.snowTextureTask.getTexture() : tc.rainTextureTask.getTexture();
	}

	private void addParticle(TextureRegion region, float width, float height) {
		TextureSprite sprite = new TextureSprite(region);
		// Nearer particles are bigger and faster.
		float depth = 0.4f + 0.6f * myRandom.nextFloat();
		sprite.setScaleX(sprite.getScaleX() * depth);
		sprite.setScaleY(sprite.getScaleY() * depth);
		sprite.setX(myRandom.nextFloat() * width);
		sprite.setY(myRandom.nextFloat() * height);
		// A random starting phase in [0, 2π) keeps the snow sway of the particles out of step.
		Particle particle = new Particle(sprite, depth, myRandom.nextFloat() * (float) Math.PI * 2);
		myParticles.add(particle);
		addChild(sprite);
	}

	private void removeParticle(Particle particle) {
		myParticles.remove(particle);
		removeChild(particle.sprite);
		// Disposing the sprite releases it once it is no longer a child.
		particle.sprite.dispose();
	}

	private void removeParticles() {
		// Goes backwards because removeParticle removes the element from the same list.
		for (int i = myParticles.size() - 1; i >= 0; i--) {
			removeParticle(myParticles.get(i));
		}
	}

	private void updateLight() {
		if (myMode == null) return;
		// The air-snow material is used for every mode, rain and hail included.
		String material = LightModel.MATERIAL_AIR_SNOW;
		float[] ct = requestColorTransform();
		getStageModel().findColorTransform(ct, LIGHT_DISTANCE, material);
		setColorTransform(ct);
	}

	/**
	 * Moves every particle by ms of fall; a particle leaving the box comes back on the other side.
	 */
	private void tick(long ms) {
		// An empty box or a zero or negative delta moves nothing.
		if (myParticles.isEmpty() || ms <= 0) return;
		float width = getWidth();
		float height = getHeight();
		float seconds = ms / 1000f;
		boolean snow = "snow".equals(myMode);
		float fallSpeed = snow ? SNOW_SPEED : "hail".equals(myMode) ? HAIL_SPEED : RAIN_SPEED;
		// The 2d wind is scaled by 10 for snow and by 5 otherwise. A wind of 3 moves a depth-1
		// snowflake by 30 pixels per second.
		float wind = getStageModel().getWindSpeed2d() * (snow ? 10 : 5);
		for (Particle particle : myParticles) {
			TextureSprite sprite = particle.sprite;
			float x = sprite.getX() + wind * particle.depth * seconds;
			if (snow) {
				// Snow sways: the phase grows by 2 radians per second, adding up to 20 pixels per
				// second sideways.
				particle.phase += seconds * 2;
				x += (float) Math.sin(particle.phase) * 20 * seconds;
			}
			// A rain particle at depth 0.5 on a 16 ms tick falls 900 * 0.5 * 0.016 = 7.2 pixels.
			float y = sprite.getY() + fallSpeed * particle.depth * seconds;
			if (y > height) {
				// Moves the particle to just above the top, at a new random x. With a height of
				// 600 and a sprite height of 20, y = 605 becomes -15.
				y -= height + sprite.getHeight();
				x = myRandom.nextFloat() * width;
			}
			// Wraps the particle once. This holds only while the sideways move per tick is smaller
			// than the width.
			if (x > width) x -= width;
			else if (x < 0) x += width;
			sprite.setX(x);
			sprite.setY(y);
		}
	}

	@Override
	protected void doDispose() {
		// Drops both listeners so the stage model and its ticker stop calling into this disposed
		// box.
		getStageModel().onChange.removeListener(onStageModelChange);
		getStageModel().ticker.onTick.removeListener(onTick);
		myParticles.clear();
		super.doDispose();
	}

	/**
	 * Depth is fixed for the life of a particle; phase changes in tick() and is used only for
	 * snow.
	 */
	private static class Particle {
		final TextureSprite sprite;
		final float depth;
		float phase;

		Particle(TextureSprite sprite, float depth, float phase) {
			this.sprite = sprite;
			this.depth = depth;
			this.phase = phase;
		}
	}
}
