package app.ui.text;

import android.view.View;

public final class ViewVisibilityKt {
    public static final void setVisibleOrGone(View $this$setVisibleOrGone, boolean visible) {
        // GONE frees layout space, unlike INVISIBLE.
        $this$setVisibleOrGone.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
