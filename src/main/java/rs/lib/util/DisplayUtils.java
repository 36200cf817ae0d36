/*
 * Reads the display size in pixels and treats the device as a tablet when its smallest width is at
 * least 600 dp.
 */
package rs.lib.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {
    public static int[] getScreenSize(Context context) {
        int[] rv = new int[2];
        DisplayMetrics metrics = new DisplayMetrics();
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(metrics);
        // API 17 and later report the full real display size, API 13 to 16 use getSize, and older
        // versions fall back to DisplayMetrics. Index 0 holds the width and index 1 the height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
            rv[0] = size.x;
            rv[1] = size.y;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            rv[0] = size.x;
            rv[1] = size.y;
        } else {
            rv[0] = metrics.widthPixels;
            rv[1] = metrics.heightPixels;
        }

        return rv;
    }

    public static boolean isTablet(Context context) {
        return getSmallestWidthDp(context) >= 600;
    }

    public static int getSmallestWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixels are converted to dp by density and the smaller side is truncated: 1080x1920 at
        // density 3 gives 360, which is below the tablet threshold.
        float widthDp = metrics.widthPixels / metrics.density;
        float heightDp = metrics.heightPixels / metrics.density;
        return (int) Math.min(heightDp, widthDp);
    }
}
