/*
 * Sizeable image that records each requested width and height in layoutWidth and layoutHeight
 * before calling the inherited setter, so a layout() triggered by that setter already reads the
 * new values; layout() itself is empty here.
 */
package rs.lib.gl.display;

/**
 * Container drawn by code at the size it is given. The layout size stays NaN until a size is set,
 * and every size change runs layout().
 */
public class DisplaySprite extends SizeableImage {
	protected float layoutWidth = Float.NaN;
	protected float layoutHeight = Float.NaN;

	@Override
	protected void layout() {
	}

	@Override
	public void setSize(float width, float height) {
		layoutWidth = width;
		layoutHeight = height;
		super.setSize(width, height);
	}

	@Override
	public void setWidth(float width) {
		layoutWidth = width;
		super.setWidth(width);
	}

	@Override
	public void setHeight(float height) {
		layoutHeight = height;
		super.setHeight(height);
	}
}
