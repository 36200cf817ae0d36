/*
 * Hides a view with GONE, so it also gives up its space in the layout.
 */
package app.valdero.ui.util;

import android.view.View;

/**
 * View helpers of the photo landscape editor.
 */
public class ViewUtil {
    /**
     * Takes the view out of the layout (a splash once the preview is ready); null is ignored.
     */
    public static void hide(View view) {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
