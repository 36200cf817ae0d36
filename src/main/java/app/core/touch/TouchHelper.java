/*
 * Adds two touch behaviours through listeners. expandTouchArea installs a popup touch interceptor
 * that swallows presses in a band around the popup. apply walks a view tree so that touches hide
 * the keyboard.
 */
package app.core.touch;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
        // The margin is turned from dp into pixels with the system display density. For example,
        // dp 8 at density 2 gives a 16 px band.
        float slop = dp * Resources.getSystem().getDisplayMetrics().density;
        popup.setTouchInterceptor((v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            boolean outside = x < 0 || y < 0 || x >= v.getWidth() || y >= v.getHeight();
            boolean near = x >= -slop && y >= -slop && x < v.getWidth() + slop && y < v.getHeight() + slop;
            // Returning true consumes the press. For a 200 px wide popup with a 16 px band, x =
            // -10 is consumed, while x = -20 and every press inside the popup are left to normal
            // handling.
            return outside && near;
        });
    }

    /**
     * A touch on the view or any of its children that is not a text field hides the soft keyboard
     * of the activity.
     */
    public static void apply(Activity activity, View view) {
        if (!(view instanceof EditText)) {
            // The listener returns false, so the touched view still handles the event.
            // setOnTouchListener replaces any listener the view already had, and only views that
            // are in the tree at the time of the call get one.
            view.setOnTouchListener((v, event) -> {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(activity, group.getChildAt(i));
            }
        }
    }
}
