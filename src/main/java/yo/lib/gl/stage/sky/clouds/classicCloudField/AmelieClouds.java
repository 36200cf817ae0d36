/*
 * Holds the figures that live inside ClassicCloudField clouds. It spawns them on request and ages
 * them in tick(), which the field calls with the same ms. It removes a figure when it has faded or
 * when its cloud's sprite has no parent. Each cloud links back to its figure through cloud.figure,
 * which keeps at most one figure per cloud; remove() clears that link.
 */
package yo.lib.gl.stage.sky.clouds.classicCloudField;

import java.util.ArrayList;

import app.render.TextureRegion;
import app.render.TextureSprite;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.util.RandomUtils;

/**
 * Surprise figures ("Amelie" clouds) that show up inside the cumulus clouds of a field, hold for a
 * while and fade out again. The atlas comes from AmelieController once it is loaded.
 */
public class AmelieClouds {
	/**
	 * A figure fades in over 3 s, holds for 20 s and fades out over 5 s, 28 s in all.
	 */
	private static final long FADE_IN_MS = 3000;
	private static final long HOLD_MS = 20000;
	private static final long FADE_OUT_MS = 5000;

	/**
	 * While the atlas is null both spawn methods do nothing.
	 */
	public TextureAtlas atlas;
	private final ClassicCloudField myField;
	private final ArrayList<Figure> myFigures = new ArrayList<>();

	AmelieClouds(ClassicCloudField field) {
		myField = field;
	}

	/**
	 * One figure in one cloud picked at random.
	 */
	public void spawnInRandomCloud() {
		ArrayList<ClassicCloudField.Cloud> clouds = myField.getVisibleClouds();
		// Only clouds fully inside the field width are candidates.
		if (clouds.isEmpty() || atlas == null) return;
		spawnIn(clouds.get(RandomUtils.randomListIndex(clouds)));
	}

	/**
	 * A figure in every visible cloud at once.
	 */
	public void spawnSurprise() {
		if (atlas == null) return;
		for (ClassicCloudField.Cloud cloud : myField.getVisibleClouds()) {
			spawnIn(cloud);
		}
	}

	private void spawnIn(ClassicCloudField.Cloud cloud) {
		// A cloud that already shows a figure gets no second one.
		if (cloud.figure != null) return;
		// The empty prefix lists every region in the atlas.
		ArrayList<String> names = atlas.findNamesWithPrefix("");
		if (names.isEmpty()) return;
		TextureRegion region = atlas.getRegion(names.get(RandomUtils.randomListIndex(names)));
		TextureSprite sprite = new TextureSprite(region);
		// The pivot sits at the figure's center, so its position places its center.
		sprite.setPivotX(sprite.getWidth() / 2);
		sprite.setPivotY(sprite.getHeight() / 2);
		// The figure is a child of the cloud sprite, so the cloud's size is divided by its scale
		// to find the cloud's center in local units.
		sprite.setX(cloud.sprite.getWidth() / 2 / cloud.sprite.getScaleX());
		sprite.setY(cloud.sprite.getHeight() / 2 / cloud.sprite.getScaleY());
		sprite.setAlpha(0);
		cloud.sprite.addChild(sprite);
		Figure figure = new Figure(cloud, sprite);
		cloud.figure = figure;
		myFigures.add(figure);
	}

	/**
	 * Advances the figures by ms; a figure leaves with its cloud.
	 */
	void tick(long ms) {
		// The list runs backwards because figures can be removed inside the loop.
		for (int i = myFigures.size() - 1; i >= 0; i--) {
			Figure f = myFigures.get(i);
			f.age += ms;
			float alpha;
			// Example: at age 1500 the alpha is 0.5; at age 25500 it is 1 − 2500 / 5000 = 0.5
			// again.
			if (f.age < FADE_IN_MS) {
				alpha = f.age / (float) FADE_IN_MS;
			} else if (f.age < FADE_IN_MS + HOLD_MS) {
				alpha = 1;
			} else {
				alpha = 1 - (f.age - FADE_IN_MS - HOLD_MS) / (float) FADE_OUT_MS;
			}
			// A cloud sprite with no parent has left the field, so its figure goes with it.
			if (alpha <= 0 || f.cloud.sprite.parent == null) {
				remove(f);
				continue;
			}
			f.sprite.setAlpha(alpha);
		}
	}

	void remove(Figure f) {
		myFigures.remove(f);
		f.cloud.figure = null;
		// The figure sprite is detached only if it still has a parent.
		if (f.sprite.parent != null) f.sprite.parent.removeChild(f.sprite);
		f.sprite.dispose();
	}

	void dispose() {
		for (int i = myFigures.size() - 1; i >= 0; i--) remove(myFigures.get(i));
	}

	static class Figure {
		final ClassicCloudField.Cloud cloud;
		final TextureSprite sprite;
		long age = 0;

		Figure(ClassicCloudField.Cloud cloud, TextureSprite sprite) {
			this.cloud = cloud;
			this.sprite = sprite;
		}
	}
}
