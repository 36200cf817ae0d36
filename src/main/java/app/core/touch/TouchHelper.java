package app.core.touch;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.widget.PopupWindow;

/**
 * Touch tolerances for small touch targets.
 */
public final class TouchHelper {
    private TouchHelper() {
    }

    /**
     * A press that lands just outside the popup, within dp of its edge, is taken as a touch on
     * the popup instead of dismissing it.
     */
    public static void expandTouchArea(PopupWindow popup, float dp) {
        float slop = dp * Resources.getSystem().getDisplayMetrics().density;
        popup.setTouchInterceptor((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            boolean outside = x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight();
            boolean near = x >= -slop && y >= -slop && x < v.getWidth() + slop && y < v.getHeight() + slop;
            return outside && near;
        });
    }
}
