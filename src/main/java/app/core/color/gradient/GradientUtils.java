/*
 * Looks up the colour and alpha at a position in a stop list by a linear scan.
 */
package app.core.color.gradient;

import java.util.List;

import app.core.color.AlphaColor;
import app.core.color.ColorUtils;

/**
 * Reads gradients: lists of stops sorted by position.
 */
public final class GradientUtils {
    private GradientUtils() {
    }

    /**
     * Fills out (a new AlphaColor when null) with the colour and alpha at position, blended
     * between the stops around it; before the first stop that stop is used. Returns null when the
     * gradient is empty or position lies past the last stop.
     */
    public static AlphaColor getColorAt(List<? extends GradientStop> gradient, float position, AlphaColor out) {
        GradientStop previous = null;
        int n = gradient.size();
        for (int i = 0; i < n; i++) {
            GradientStop stop = gradient.get(i);
            // The first stop at or after position ends the scan, so the list must be sorted by
            // position; with unsorted stops, the earliest match wins.
            if (position <= stop.position) {
                if (out == null) out = new AlphaColor();
                // Equal positions would divide by zero, so the later stop is used as it is.
                if (previous == null || stop.position == previous.position) {
                    out.color = stop.color;
                    out.alpha = stop.alpha;
                    return out;
                }
                // Stops at 0 (0x000000, alpha 1) and 100 (0xffffff, alpha 0) at position 25 give k
                // 0.25, colour 0x404040 and alpha 0.75.
                float k = (position - previous.position) / (stop.position - previous.position);
                out.color = ColorUtils.blend(previous.color, stop.color, k);
                out.alpha = previous.alpha + (stop.alpha - previous.alpha) * k;
                return out;
            }
            previous = stop;
        }
        return null;
    }

    public static AlphaColor colorAtRatio(List<? extends GradientStop> gradient, float position, AlphaColor out) {
        // Same as getColorAt.
        return getColorAt(gradient, position, out);
    }
}
