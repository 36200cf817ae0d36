/*
 * Static helpers that change widget views through RemoteViews, mostly by naming the view setter
 * that the widget host invokes with an int argument. Alpha and text size branch on the API level.
 * Visibility maps a boolean to shown or removed.
 */
package yo.widget.remote;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

public class RemoteViewsHelper {
    /**
     * Below API 16 the view's setAlpha setter is targeted; from 16 on, setImageAlpha is used, so
     * the view must be an image view there.
     */
    public static void setViewAlpha(RemoteViews views, int viewId, int alpha) {
        if (Build.VERSION.SDK_INT < 16) {
            views.setInt(viewId, "setAlpha", alpha);
        } else {
            views.setInt(viewId, "setImageAlpha", alpha);
        }
    }

    public static void setViewBackgroundColor(RemoteViews views, int viewId, int color) {
        setIntProperty(views, viewId, "setBackgroundColor", color);
    }

    public static void setViewBackgroundResource(RemoteViews views, int viewId, int resource) {
        setIntProperty(views, viewId, "setBackgroundResource", resource);
    }

    public static void setViewColorFilter(RemoteViews views, int viewId, int color) {
        setIntProperty(views, viewId, "setColorFilter", color);
    }

    /**
     * Applies the size in dip only on API 16 and above; on older levels the call does nothing and
     * the layout's own size stays.
     */
    public static void setViewTextSize(RemoteViews remoteViews, int viewId, int size) {
        if (Build.VERSION.SDK_INT > 15) {
            remoteViews.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, size);
        }
    }

    private static void setIntProperty(RemoteViews views, int viewId, String name, int value) {
        views.setInt(viewId, name, value);
    }

    public static void setViewVisible(RemoteViews views, int id, boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden view also frees its space in the layout.
        views.setViewVisibility(id, isVisible ? View.VISIBLE : View.GONE);
    }
}
