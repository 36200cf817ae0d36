/*
 * Mutable holder for a text shadow: x and y offset, an int colour and an alpha, all changeable
 * after construction.
 */
package rs.lib.gl.display;

/**
 * Drop shadow of text: a copy of each glyph moved by the offset and drawn in one colour.
 */
public class Shadow {
    public float offsetX;
    public float offsetY;
    public int color;
    public float alpha;

    public Shadow(float offsetX, float offsetY, int color, float alpha) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.color = color;
        this.alpha = alpha;
    }
}
