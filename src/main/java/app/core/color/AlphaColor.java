/*
 * A mutable colour and alpha pair with public fields.
 */
package app.core.color;

/**
 * An RGB colour with a separate alpha from 0 (transparent) to 1 (opaque).
 */
public class AlphaColor {
    public int color;
    public float alpha;

    public AlphaColor() {
        // Colour 0 with alpha 1: opaque black.
        this(0, 1);
    }

    public AlphaColor(int color, float alpha) {
        this.color = color;
        this.alpha = alpha;
    }

    @Override
    public String toString() {
        // The hex has no leading zeros, so 0x0000ff prints as ff.
        return "color=0x" + Integer.toHexString(color) + ", alpha=" + alpha;
    }
}
