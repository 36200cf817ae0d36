package app.core.util;

/**
 * Colour arithmetic on packed RGB ints.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /**
     * Mixes each channel from c1 (k = 0) to c2 (k = 1).
     */
    public static int blend(int c1, int c2, float k) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (c1 >>> shift) & 0xff;
            int b = (c2 >>> shift) & 0xff;
            result |= (Math.round(a + (b - a) * k) & 0xff) << shift;
        }
        return result;
    }
}
