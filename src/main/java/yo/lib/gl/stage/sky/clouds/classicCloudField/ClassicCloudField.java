/*
 * Keeps the cloud list, the sprite children and the Amelie figures in step. The setters store
 * values and invalidate only on a real change. doValidate then works out the cloud count from the
 * blended density, adds or removes clouds, and sets each cloud's scale and height from its depth.
 * tick() runs between layouts and only moves clouds across, wrapping them at the edges. It then
 * ages the figures by the same time.
 */
package yo.lib.gl.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;
import java.util.Collections;

import app.core.Range;
import app.render.TextureRegion;
import app.render.TextureSprite;

import rs.lib.gl.display.SizedObject;
import rs.lib.gl.sprite.TextureAtlas;

/**
 * A field of cumulus clouds drifting with the wind. Clouds stand at depths within the z range;
 * a nearer cloud is bigger, higher above the horizon and moves faster. The number of clouds
 * follows the density (clouds per 100 pixels of width), blended with the next density by the
 * transition phase.
 */
public class ClassicCloudField extends SizedObject {
	/**
	 * The region names are sorted, and only the first textureCount of them are used.
	 */
	private final TextureRegion[] myRegions;
	private final ArrayList<Cloud> myClouds = new ArrayList<>();
	private final AmelieClouds myAmelieClouds;
	private Range myZRange = new Range(2000, 4000);
	private float myCoupledScale = 1;
	private float myCoupledZ = 1000;
	private float myDensity = 0;
	private float myNextDensity = 0;
	private float myHorizonGap = 0;
	private float myNextHorizonGap = 0;
	private float myTransitionPhase = 0;
	private float mySpeed = 0;
	/**
	 * -1 means no tick has been seen yet.
	 */
	private long myLastTickTime = -1;

	public ClassicCloudField(TextureAtlas atlas, String textureNamePrefix, int textureCount) {
		name = "ClassicCloudField";
		ArrayList<String> names = atlas.findNamesWithPrefix(textureNamePrefix);
		Collections.sort(names);
		int n = Math.min(textureCount, names.size());
		myRegions = new TextureRegion[n];
		for (int i = 0; i < n; i++) {
			myRegions[i] = atlas.getRegion(names.get(i));
		}
		myAmelieClouds = new AmelieClouds(this);
	}

	/**
	 * A cloud at depth z is shown at the given scale; other depths scale in inverse proportion.
	 */
	public void coupleScaleAndZ(float scale, float z) {
		myCoupledScale = scale;
		myCoupledZ = z;
		invalidate();
	}

	public void setZRange(Range range) {
		myZRange = range;
		invalidate();
	}

	public void setDensity(float value) {
		if (myDensity == value) return;
		myDensity = value;
		invalidate();
	}

	public void setNextDensity(float value) {
		if (myNextDensity == value) return;
		myNextDensity = value;
		invalidate();
	}

	public void setHorizonGap(float value) {
		if (myHorizonGap == value) return;
		myHorizonGap = value;
		invalidate();
	}

	public void setNextHorizonGap(float value) {
		if (myNextHorizonGap == value) return;
		myNextHorizonGap = value;
		invalidate();
	}

	public void setTransitionPhase(float value) {
		if (myTransitionPhase == value) return;
		myTransitionPhase = value;
		invalidate();
	}

	/**
	 * Wind speed in pixels per second at the coupled depth; negative moves the clouds left.
	 */
	public void setSpeed(float value) {
		mySpeed = value;
	}

	public float[] getColorTransformVector() {
		return requestColorTransform();
	}

	public AmelieClouds getAmelieClouds() {
		return myAmelieClouds;
	}

	/**
	 * Moves the clouds by the time passed since the previous tick; t is in milliseconds.
	 */
	public void tick(long t) {
		// The time is stored before the checks, so the first tick and ticks while paused only set
		// the reference. Resuming does not jump the clouds.
		long last = myLastTickTime;
		myLastTickTime = t;
		if (last < 0 || !myIsContentPlay || myClouds.isEmpty()) return;
		long ms = t - last;
		if (ms <= 0) return;
		float width = getWidth();
		for (Cloud cloud : myClouds) {
			float scale = scaleForZ(cloud.z);
			float w = cloud.sprite.getWidth();
			float x = cloud.sprite.getX() + mySpeed * scale * ms / 1000f;
			// A cloud leaving on the right comes back just off the left edge, and one leaving on
			// the left comes back at the right edge.
			if (x > width) {
				x = -w;
			} else if (x < -w) {
				x = width;
			}
			cloud.sprite.setX(x);
		}
		myAmelieClouds.tick(ms);
	}

	/**
	 * A cloud counts only if it lies wholly within 0..width.
	 */
	ArrayList<Cloud> getVisibleClouds() {
		ArrayList<Cloud> result = new ArrayList<>();
		float width = getWidth();
		for (Cloud cloud : myClouds) {
			float x = cloud.sprite.getX();
			if (x >= 0 && x + cloud.sprite.getWidth() <= width) result.add(cloud);
		}
		return result;
	}

	private float scaleForZ(float z) {
		return myCoupledScale * myCoupledZ / z;
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	@Override
	protected void doValidate() {
		super.doValidate();
		float width = getWidth();
		float height = getHeight();
		// Layout waits for a size, and a field with no regions never makes clouds.
		if (Float.isNaN(width) || Float.isNaN(height) || myRegions.length == 0) return;
		float density = lerp(myDensity, myNextDensity, myTransitionPhase);
		// Example: a blended density of 3 over 800 px gives 24 clouds.
		int count = Math.round(density * width / 100);
		while (myClouds.size() > count) {
			removeCloud(myClouds.get(myClouds.size() - 1));
		}
		while (myClouds.size() < count) {
			addCloud(width);
		}
		// A field with no clouds hides itself.
		setVisible(count != 0);

		float gap = lerp(myHorizonGap, myNextHorizonGap, myTransitionPhase);
		// Depth is mapped through 1/z, the same falloff as the scale.
		float nearK = 1 / myZRange.getStart();
		float farK = 1 / myZRange.getEnd();
		float top = Math.max(0, height - gap);
		for (Cloud cloud : myClouds) {
			float scale = scaleForZ(cloud.z);
			cloud.sprite.setScaleX(scale);
			cloud.sprite.setScaleY(scale);
			// 0 for the farthest cloud, 1 for the nearest one
			float t = nearK == farK ? 0 : (1 / cloud.z - farK) / (nearK - farK);
			// Example: height 600 and gap 100 give top 500. The nearest cloud's bottom sits at 500
			// − 375 = 125 and the farthest at 500; each y then drops by the cloud's height.
			cloud.sprite.setY(height - gap - t * top * 0.75f - cloud.sprite.getHeight());
		}
	}

	private void addCloud(float width) {
		TextureRegion region = myRegions[(int) (Math.random() * myRegions.length)];
		TextureSprite sprite = new TextureSprite(region, true);
		// The depth is drawn at random from the z range and kept for the cloud's life.
		Cloud cloud = new Cloud(sprite, myZRange.randomValue());
		sprite.setX((float) (Math.random() * width));
		// Farther clouds are drawn first.
		int index = 0;
		while (index < myClouds.size() && myClouds.get(index).z > cloud.z) index++;
		myClouds.add(index, cloud);
		addChildAt(sprite, index);
	}

	private void removeCloud(Cloud cloud) {
		// Any figure goes first, so that cloud.figure does not hold on to a removed cloud.
		if (cloud.figure != null) myAmelieClouds.remove(cloud.figure);
		myClouds.remove(cloud);
		removeChild(cloud.sprite);
		cloud.sprite.dispose();
	}

	@Override
	protected void doDispose() {
		// The figures go first, while their clouds still exist.
		myAmelieClouds.dispose();
		myClouds.clear();
		super.doDispose();
	}

	static class Cloud {
		final TextureSprite sprite;
		final float z;
		AmelieClouds.Figure figure;

		Cloud(TextureSprite sprite, float z) {
			this.sprite = sprite;
			this.z = z;
		}
	}
}
