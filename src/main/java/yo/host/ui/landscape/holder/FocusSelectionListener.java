/*
 * One stateless focus listener that copies a view's focus onto its selected state, so a focused
 * cell draws as selected.
 */
package yo.host.ui.landscape.holder;

import android.view.View;

final class FocusSelectionListener implements View.OnFocusChangeListener {
    /**
     * A single instance serves every view, since the listener holds no state.
     */
    public static final FocusSelectionListener INSTANCE = new FocusSelectionListener();

    private FocusSelectionListener() {
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        view.setSelected(hasFocus);
    }
}
