/*
 * Reads the scaled touch slop and a 2 mm distance in pixels when constructed, and calls
 * setCompatMode(true) for apps targeting an SDK above 22; the Handler overload and the listener
 * types add no behaviour of their own.
 */
package app.valdero.utils;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewConfiguration;

public class TouchConfigHelper {

    public interface ScrollListener {
    }

    public static class DefaultScrollListener implements ScrollListener {
    }

    public TouchConfigHelper(Context context, ScrollListener scrollListener) {
        this(context, scrollListener, null);
    }

    public TouchConfigHelper(Context context, ScrollListener scrollListener, Handler handler) {
        int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float dpVal = 2;

        DisplayMetrics m = context.getResources().getDisplayMetrics();
        // COMPLEX_UNIT_MM converts millimetres using xdpi: at 400 dpi, 2 mm is 2 × 400 / 25.4 ≈
        // 31.5 px.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, dpVal, m);

        if (context.getApplicationInfo().targetSdkVersion > 22) {
           setCompatMode(true);
        }
    }

    public void setCompatMode(boolean enabled) {
    }
}
