/*
 * Looks the scale up in the shared DisplayDensity instance; it keeps no state and adds nothing to
 * that lookup.
 */
package rs.lib.mp.util;

import rs.lib.core.DisplayDensity;

/**
 * Turns a dpi id (an index into the density table) into its UI scale.
 */
public final class ScaleUtil {
    public static float toScale(int dpiId) {
        return DisplayDensity.instance.getDensityScale(dpiId);
    }
}
