/*
 * Lays out and animates wave sprites on a perspective water plane. Any change to the geometry,
 * wave size or density rebuilds all waves at random plane positions, sorted far to near so that
 * near waves draw on top. updateWaves() then projects each wave, sways it sideways, and sets its
 * alpha from its own phase of the cycle. While content plays, a Timer advances the clock by
 * FRAME_MS per tick, so the animation runs on a fixed step rather than on real elapsed time.
 * setAmplitude updates the existing waves without rebuilding them.
 */
package yo.lib.gl.effects.water;

import java.util.ArrayList;
import java.util.Random;

import app.render.BaseTexture;
import app.render.TextureRegion;
import app.render.TextureSprite;

import rs.lib.gl.display.SizedObject;
import rs.lib.mp.color.ColorMath;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

/**
 * Waves on a water plane seen in perspective. The eye stands eyeY above the water, the screen is
 * focalLength away from it, and the sheet origin is on the horizon straight ahead: a point x
 * across and z deep shows at (x * focalLength / z, eyeY * focalLength / z). Waves fill the band
 * from frontZ to backZ that is frontScreenWidth wide at frontZ, density waves per square unit.
 * Each wave rises and falls once in periodMs, swaying waveShiftXDiameter across, its peak opacity
 * the amplitude. The colour transform is written into ctVector, then ctVectorUpdated() applies it.
 */
public class WaveSheet extends SizedObject {
	/**
	 * The fixed step added to the clock on each timer tick, whatever the actual delay.
	 */
	private static final long FRAME_MS = 33;

	public long periodMs = 3000;
	public float waveShiftXDiameter = 0;
	public float[] ctVector = ColorMath.createIdentity();

	private final TextureRegion myRegion;
	private final ArrayList<Wave> myWaves = new ArrayList<>();
	private final Random myRandom = new Random();
	private final Timer myTimer = new Timer(FRAME_MS);
	private float myWaveIdentityScale = 1;
	private float myEyeY = 100;
	private float myFocalLength = 100;
	private float myFrontZ = 100;
	private float myBackZ = 1000;
	private float myFrontScreenWidth = 100;
	/**
	 * Zero by default, so no waves exist until a density is set.
	 */
	private float myDensity = 0;
	private float myAmplitude = 1;
	private long myTime = 0;

	private final Listener<Event> onFrame = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			myTime += FRAME_MS;
			updateWaves();
		}
	};

	public WaveSheet(BaseTexture texture) {
		myRegion = new TextureRegion(texture, null);
		myTimer.getTickEvent().add(onFrame);
	}

	public float getWaveIdentityScale() {
		return myWaveIdentityScale;
	}

	/**
	 * Wave width in plane units.
	 */
	public void setWaveIdentityScale(float value) {
		myWaveIdentityScale = value;
		invalidateWaves();
	}

	public float getEyeY() {
		return myEyeY;
	}

	public void setEyeY(float value) {
		myEyeY = value;
		invalidateWaves();
	}

	public float getFocalLength() {
		return myFocalLength;
	}

	public void setFocalLength(float value) {
		myFocalLength = value;
		invalidateWaves();
	}

	public float getFrontZ() {
		return myFrontZ;
	}

	public void setFrontZ(float value) {
		myFrontZ = value;
		invalidateWaves();
	}

	public float getBackZ() {
		return myBackZ;
	}

	public void setBackZ(float value) {
		myBackZ = value;
		invalidateWaves();
	}

	public float getDensity() {
		return myDensity;
	}

	public void setDensity(float value) {
		// Unlike the other setters, an unchanged density skips the rebuild.
		if (myDensity == value) return;
		myDensity = value;
		invalidateWaves();
	}

	public void setFrontScreenWidth(float value) {
		myFrontScreenWidth = value;
		invalidateWaves();
	}

	public void setAmplitude(float value) {
		myAmplitude = value;
		updateWaves();
	}

	public void ctVectorUpdated() {
		setColorTransform(ctVector);
	}

	private void invalidateWaves() {
		for (Wave wave : myWaves) {
			removeChild(wave.sprite);
			wave.sprite.dispose();
		}
		myWaves.clear();
		// Plane width that is frontScreenWidth wide on the screen at frontZ.
		float planeWidth = myFrontScreenWidth * myFrontZ / myFocalLength;
		// For example, frontScreenWidth 100, frontZ 100 and focalLength 100 give planeWidth 100;
		// with backZ 1000 and density 0.001 that makes round(0.001 * 100 * 900) = 90 waves.
		int count = Math.round(myDensity * planeWidth * (myBackZ - myFrontZ));
		for (int i = 0; i < count; i++) {
			float z = myFrontZ + myRandom.nextFloat() * (myBackZ - myFrontZ);
			// The band keeps the front width all the way back, so far waves cover a narrower part
			// of the screen.
			float x = (myRandom.nextFloat() - 0.5f) * planeWidth;
			TextureSprite sprite = new TextureSprite(myRegion, true);
			sprite.setPivotX(sprite.getWidth() / 2);
			sprite.setPivotY(sprite.getHeight() / 2);
			// Each wave gets a random phase offset between 0 and 1 of a period, so the waves rise
			// at different times.
			myWaves.add(new Wave(sprite, x, z, myRandom.nextFloat()));
		}
		// Far waves first.
		myWaves.sort((a, b) -> Float.compare(b.z, a.z));
		for (Wave wave : myWaves) addChild(wave.sprite);
		updateWaves();
	}

	private void updateWaves() {
		for (Wave wave : myWaves) {
			// k is the perspective factor; for example, a wave at z = 200 with focalLength 100 is
			// drawn at half its plane size and offsets.
			float k = myFocalLength / wave.z;
			float phase = (float) (2 * Math.PI * (wave.phase + (double) myTime / periodMs));
			float shift = (float) Math.cos(phase) * waveShiftXDiameter / 2;
			TextureSprite sprite = wave.sprite;
			sprite.setX((wave.x + shift) * k);
			sprite.setY(myEyeY * k);
			float textureWidth = myRegion.getBaseTexture().getWidth();
			// The texture is scaled so that its width spans waveIdentityScale plane units at that
			// depth; if the texture has no width, the factor alone is used.
			float scale = textureWidth > 0 ? myWaveIdentityScale * k / textureWidth : k;
			sprite.setScaleX(scale);
			sprite.setScaleY(scale);
			// Only the positive half of the sine shows, so each wave is invisible for half of
			// every period.
			sprite.setAlpha(myAmplitude * Math.max(0, (float) Math.sin(phase)));
		}
	}

	@Override
	protected void doContentPlay(boolean value) {
		myTimer.setRunning(value);
	}

	@Override
	protected void doDispose() {
		myTimer.stop();
		myTimer.getTickEvent().remove(onFrame);
		myWaves.clear();
		super.doDispose();
	}

	private static class Wave {
		final TextureSprite sprite;
		final float x;
		final float z;
		final float phase;

		Wave(TextureSprite sprite, float x, float z, float phase) {
			this.sprite = sprite;
			this.x = x;
			this.z = z;
			this.phase = phase;
		}
	}
}
