/*
 * Mutable holder for a layout's final size and its content size.
 */
package rs.lib.gl.swipe.layout;

public class LayoutResult {
	public float width;
	public float height;
	public float contentWidth;
	public float contentHeight;
}
