/*
 * Holds a width and height and calls layout() after changes; subclasses must override layout(),
 * which otherwise throws. setSize always lays out, while setWidth and setHeight return early on an
 * unchanged value.
 */
package rs.lib.gl.display;

import rs.lib.mp.display.DisplayObjectContainer;

public class SizeableImage extends DisplayObjectContainer {
	protected float width;
	protected float height;
	
	protected void layout () {
		
		throw new RuntimeException("override SizeableImage.layout() method");
	}

	public float getHeight() {
		return height;
	}

	public float getWidth() {
		return width;
	}

	public void setHeight(float height) {
		if (this.height == height) return;
		this.height = height;
		layout();
	}
	public void setSize (float width, float height) {
		this.width = width;
		this.height = height;
		layout();
	}
	
	public void setWidth(float width) {
		if (this.width == width) return;
		this.width = width;
		layout();
	}
}
