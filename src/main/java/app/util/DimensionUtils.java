/*
 * Converts a dimension resource from pixels to dp, rounded to the nearest integer.
 */
package app.util;

import android.content.res.Resources;

public class DimensionUtils {
    public static int getDimensionInDp(Resources resources, int resDimen) {
        // Example: a 24dp dimension at density 2.0 reads as 48px, and 48 / 2.0 rounds to 24.
        return Math.round(resources.getDimension(resDimen) / resources.getDisplayMetrics().density);
    }
}
