/*
 * Converts between dp and px, sizes forecast text, and works out offsets that follow the layout's
 * reading direction.
 */
package app.util;

import android.content.Context;

/**
 * Conversions between dp and px at the display density of a context.
 */
public class DensityUtils {

    /**
     * Rounded: 10 dp at density 2.75 gives 28 px.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(Context context, int px) {
        // Rounded like dpToPx: 28 px at density 2.75 gives 10.18, so 10 dp.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int getDimensionInDp(Context context, int resDimen) {
        return DimensionUtils.getDimensionInDp(context.getResources(), resDimen);
    }

    /**
     * How many leading forecast day cells take the smaller text: the first cell ("Today") does when
     * maxDays cells over the screen width leave less than 56 dp per cell. An unset maxDays (-1)
     * gives 0.
     */
    public static int getSmallTextDayCount(Context context, int maxDays) {
        if (maxDays <= 0) return 0;
        int widthDp = context.getResources().getConfiguration().screenWidthDp;
        // Integer division: 360 dp over 7 days gives 51, below 56, so 1; 411 dp gives 58, so 0.
        return widthDp / maxDays < 56 ? 1 : 0;
    }

    /**
     * Unlike the int form, this keeps the fraction: 10 dp at 2.75 gives 27.5 px.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static boolean isRtl(android.view.View view) {
        return view.getLayoutDirection() == android.view.View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * 1 for left-to-right layouts, -1 for right-to-left ones.
     */
    public static int resolveDirection(android.view.View view) {
        return isRtl(view) ? -1 : 1;
    }

    /**
     * The sum of the offsets, turned toward the layout's reading direction.
     */
    public static int directionalSum(int direction, int[] offsets) {
        // direction is expected to be 1 or -1, as resolveDirection gives; offsets {8, 4} with -1
        // give -12.
        int sum = 0;
        for (int offset : offsets) {
            sum += offset;
        }
        return direction * sum;
    }

    public static int offsetFor(boolean rtl, int... offsets) {
        return directionalSum(rtl ? -1 : 1, offsets);
    }

    public static float offsetBy(boolean rtl, float start, int length) {
        // Moves start by length toward the reading direction: start 100 and length 20 give 120, or
        // 80 when rtl.
        return rtl ? start - length : start + length;
    }
}
