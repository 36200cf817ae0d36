/*
 * A mutable HSL value holder. The setters store values as given, with no range check; only
 * shiftLightness clamps, and HslConverter.toRgb wraps and clamps when it reads.
 */
package app.core.color;

/**
 * A colour as hue (degrees, 0..360), saturation and lightness (0..1), filled and read by
 * HslConverter.
 */
public class HslColor {
    private float hue;
    private float saturation;
    private float lightness;

    public HslColor() {
    }

    public HslColor(float hue, float saturation, float lightness) {
        this.hue = hue;
        this.saturation = saturation;
        this.lightness = lightness;
    }

    public float getHue() {
        return hue;
    }

    public void setHue(float value) {
        hue = value;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float value) {
        saturation = value;
    }

    public float getLightness() {
        return lightness;
    }

    public void setLightness(float value) {
        lightness = value;
    }

    /**
     * Adds d to the lightness, kept within 0..1.
     */
    public void shiftLightness(float d) {
        // Lightness 0.9 shifted by 0.3 gives 1, not 1.2.
        lightness = Math.max(0, Math.min(1, lightness + d));
    }

    /**
     * Back to black: hue, saturation and lightness 0.
     */
    public void reset() {
        // After reset, toRgb gives 0x000000.
        hue = 0;
        saturation = 0;
        lightness = 0;
    }

    @Override
    public String toString() {
        return "h=" + hue + ", s=" + saturation + ", l=" + lightness;
    }
}
