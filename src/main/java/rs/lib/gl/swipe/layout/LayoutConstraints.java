/*
 * Bounds passed to a layout: an origin, an optional fixed size and min/max limits. A NaN width or
 * height means no fixed size, so the layout clamps its measured size to the limits.
 */
package rs.lib.gl.swipe.layout;

public class LayoutConstraints {
    public float x = 0;
    public float y = 0;
    public float width = Float.NaN;
    public float height = Float.NaN;

    public float minWidth = 0;
    public float minHeight = 0;

    public float maxWidth = Float.POSITIVE_INFINITY;
    public float maxHeight = Float.POSITIVE_INFINITY;
}
