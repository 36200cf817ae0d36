/*
 * Landscape cell holder whose bind does nothing, so the inflated view stays unchanged for every
 * item.
 */
package yo.host.ui.landscape.holder;

import android.view.View;

public final class PlaceholderViewHolder extends BaseItemViewHolder {

    public PlaceholderViewHolder(View view) {
        super(view);
    }

    @Override
    public void bind(int position, CategoryViewItem categoryViewItem, LandscapeViewItem item) {
    }
}
