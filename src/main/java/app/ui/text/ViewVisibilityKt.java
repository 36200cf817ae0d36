/*
 * Toggles a view between VISIBLE and GONE, so a hidden view takes no layout space.
 */
package app.ui.text;

import android.view.View;

public final class ViewVisibilityKt {
    public static final void setVisibleOrGone(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
