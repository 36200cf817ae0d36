/*
 * Static helpers that mix, tint, scale and re-alpha packed colours one byte at a time. Most names
 * are aliases forwarding to blend or setAlpha, and the random choice comes from ColorPicker.
 */
package app.core.color;

/**
 * Colour arithmetic on packed ints (0xAARRGGBB; plain RGB colours have alpha byte 0). Ratios and
 * alphas are floats from 0 to 1.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Mixes each byte from c1 (k = 0) to c2 (k = 1).
     */
    public static int blend(int c1, int c2, float k) {
        // All four bytes, alpha included, are mixed; blend(0x000000, 0x0000ff, 0.5f) gives blue
        // round(127.5) = 128, so 0x000080.
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (c1 >>> shift) & 0xff;
            int b = (c2 >>> shift) & 0xff;
            // & 0xff keeps each mixed byte within its own eight bits before it is shifted into
            // place.
            result |= (Math.round(a + (b - a) * k) & 0xff) << shift;
        }
        return result;
    }

    /**
     * Lays c2 over c1 with the given alpha: the same as blend(c1, c2, alpha).
     */
    public static int blend(int c1, float alpha, int c2) {
        // Only the argument order differs; mix, interpolate and applyFlash forward to blend the
        // same way.
        return blend(c1, c2, alpha);
    }

    public static int mix(int c1, float alpha, int c2) {
        return blend(c1, c2, alpha);
    }

    public static int mix(int c1, int c2, float k) {
        return blend(c1, c2, k);
    }

    public static int interpolate(int c1, int c2, float k) {
        return blend(c1, c2, k);
    }

    /**
     * Flashes color toward flashColor by alpha.
     */
    public static int applyFlash(int color, float alpha, int flashColor) {
        return blend(color, flashColor, alpha);
    }

    /**
     * Lays the ARGB cover over the RGB base by the cover's own alpha.
     */
    public static int overlay(int base, int cover) {
        // The cover's top byte as 0..1; both colours lose their alpha bytes, so the result has
        // alpha byte 0. Cover 0x80ff0000 on base 0x0000ff gives alpha 128/255 and the colour
        // 0x80007f.
        float alpha = ((cover >>> 24) & 0xff) / 255f;
        return blend(base & 0xffffff, cover & 0xffffff, alpha);
    }

    /**
     * Multiplies the RGB channels, 0xffffff being neutral; the alpha byte of c1 is kept.
     */
    public static int multiply(int c1, int c2) {
        int result = c1 & 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = (c1 >>> shift) & 0xff;
            int b = (c2 >>> shift) & 0xff;
            // Each product is scaled back by 255, so 0x80 times 0x80 gives round(64.25) = 64
            // (0x40), and 0xff leaves a channel unchanged.
            result |= Math.round(a * b / 255f) << shift;
        }
        return result;
    }

    /**
     * Scales the RGB channels by k, each clamped to 255; the alpha byte is kept.
     */
    public static int scaleBrightness(int color, float k) {
        int result = color & 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int c = Math.round(((color >>> shift) & 0xff) * k);
            // Clamping keeps a channel in its byte: 0x90 scaled by 2 is 288, stored as 255; a
            // negative k gives 0.
            result |= Math.max(0, Math.min(255, c)) << shift;
        }
        return result;
    }

    /**
     * A darker colour: the RGB channels scaled down by the ratio (0.2 gives 80 %).
     */
    public static int shade(int color, float ratio) {
        return scaleBrightness(color, 1 - ratio);
    }

    /**
     * Perceived brightness of the RGB channels, 0 for black and 1 for white.
     */
    public static float luminance(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        // The weights sum to 1 and favour green: pure green gives 0.587, pure blue 0.114. The
        // alpha byte is ignored.
        return (0.299f * r + 0.587f * g + 0.114f * b) / 255;
    }

    /**
     * The RGB colour with its alpha byte set from alpha (0..1, clamped).
     */
    public static int setAlpha(int color, float alpha) {
        // An alpha of 0.5 becomes round(127.5) = 128, the alpha byte 0x80.
        int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
        return (a << 24) | (color & 0xffffff);
    }

    public static int withAlpha(int color, float alpha) {
        // withAlpha, colorWithAlpha and applyAlpha all forward to setAlpha.
        return setAlpha(color, alpha);
    }

    public static int colorWithAlpha(int color, float alpha) {
        return setAlpha(color, alpha);
    }

    public static int applyAlpha(int color, float alpha) {
        return setAlpha(color, alpha);
    }

    /**
     * The opaque Android colour of an RGB value.
     */
    public static int toColor(int rgb) {
        // Sets all alpha bits, whatever alpha byte rgb had.
        return 0xff000000 | rgb;
    }

    public static int randomColor(int[] colors) {
        // Forwards to ColorPicker.pick.
        return ColorPicker.pick(colors);
    }
}
