/*
 * Nine-slice image with three resets that let a skin reuse it: one for position, scale and
 * rotation, one for the colour transform, and one that places the slices again by calling the
 * inherited layout() with no size change.
 */
package rs.lib.gl.display;

import rs.lib.gl.sprite.NineSlice;

/**
 * Nine-slice skin as the skins build it: a NineSliceImage that can be put back to a plain state.
 */
public class NineSliceDisplay extends NineSliceImage {

	public NineSliceDisplay(NineSlice slice) {
		super(slice);
	}

	/**
	 * Back to the origin with no scale or rotation.
	 */
	public void resetTransform() {
		setX(0);
		setY(0);
		setScaleX(1);
		setScaleY(1);
		setRotation(0);
	}

	/**
	 * Drops any colour transform, so the slices draw in their own colours.
	 */
	public void resetColor() {
		setColorTransform(null);
	}

	/**
	 * Places the slices again for the current size.
	 */
	public void resetCache() {
		layout();
	}
}
