/*
 * Holds the header row, which reports view type 0 and binds nothing.
 */
package yo.host.ui.landscape.holder;

import android.view.View;

public final class HeaderViewHolder extends BaseViewHolder {

    public HeaderViewHolder(View view) {
        super(view);
    }

    @Override
    public int getItemViewType2() {
        return 0;
    }
}
