/*
 * Converts between RGB and HSL on packed ints. toHsl writes into a caller-supplied HslColor so one
 * instance can be reused, and the other public names are aliases.
 */
package app.core.color;

/**
 * Converts packed RGB colours (0xRRGGBB, any alpha byte is ignored) to and from HslColor.
 */
public final class HslConverter {
    private HslConverter() {
    }

    /**
     * Fills out (a new HslColor when null) with the hue, saturation and lightness of rgb, and
     * returns it.
     */
    public static HslColor toHsl(int rgb, HslColor out) {
        if (out == null) out = new HslColor();
        float r = ((rgb >> 16) & 0xff) / 255f;
        float g = ((rgb >> 8) & 0xff) / 255f;
        float b = (rgb & 0xff) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        // Lightness is the midpoint of the brightest and darkest channel; grey (d 0) keeps hue and
        // saturation at 0.
        float l = (max + min) / 2;
        float h = 0;
        float s = 0;
        float d = max - min;
        if (d != 0) {
            // The spread is divided by the room on the darker or lighter side of mid-grey; pure
            // red gives l 0.5 and s 1.
            s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
            if (max == r) {
                // The hue sector is chosen by the largest channel; adding 6 when g < b keeps the
                // red sector positive, so 0xff00ff gives (0 - 1) + 6 = 5, which is 300 degrees.
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (max == g) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            h *= 60;
        }
        out.setHue(h);
        out.setSaturation(s);
        out.setLightness(l);
        return out;
    }

    public static HslColor fromRgb(int rgb, HslColor out) {
        return toHsl(rgb, out);
    }

    public static HslColor colorToHsl(int rgb, HslColor out) {
        return toHsl(rgb, out);
    }

    /**
     * The packed RGB colour of hsl; saturation and lightness are clamped to 0..1 and the hue is
     * taken modulo 360.
     */
    public static int toRgb(HslColor hsl) {
        float h = hsl.getHue() % 360;
        // Java's % keeps the sign, so -30 stays -30 and then becomes 330.
        if (h < 0) h += 360;
        float s = Math.max(0, Math.min(1, hsl.getSaturation()));
        float l = Math.max(0, Math.min(1, hsl.getLightness()));
        float r;
        float g;
        float b;
        if (s == 0) {
            r = g = b = l;
        } else {
            // q and p are the top and bottom channel levels; for h 0, s 1, l 0.5, q is 1 and p is
            // 0, and red, green and blue come out 1, 0, 0, which is 0xff0000.
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            float hk = h / 360;
            // The three channels read the same curve a third of the hue circle apart.
            r = hueToChannel(p, q, hk + 1 / 3f);
            g = hueToChannel(p, q, hk);
            b = hueToChannel(p, q, hk - 1 / 3f);
        }
        // Channels are rounded to bytes; the alpha byte is 0.
        return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }

    public static int fromHsl(HslColor hsl) {
        return toRgb(hsl);
    }

    public static int hslToColor(HslColor hsl) {
        return toRgb(hsl);
    }

    private static float hueToChannel(float p, float q, float t) {
        // Wraps t into 0..1; the channel then rises from p to q over the first sixth, stays at q
        // up to a half, falls back to p by two thirds, and stays at p after that.
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1 / 6f) return p + (q - p) * 6 * t;
        if (t < 1 / 2f) return q;
        if (t < 2 / 3f) return p + (q - p) * (2 / 3f - t) * 6;
        return p;
    }
}
