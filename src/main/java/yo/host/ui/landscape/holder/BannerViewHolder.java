/*
 * View holder for the banner row, which reports view type 6; its bind and recycle hooks leave the
 * view unchanged.
 */
package yo.host.ui.landscape.holder;

import android.view.View;

import yo.app.view.ads.NativeBannerViewController;

public final class BannerViewHolder extends BaseViewHolder {
    public BannerViewHolder(View view, NativeBannerViewController bannerController) {
        super(view);
    }

    @Override
    public int getItemViewType2() {
        // This differs from the header (0) and error (3) types so the adapter can tell the rows
        // apart.
        return 6;
    }

    public final void bindCategory(int position, CategoryViewItem categoryViewItem) {
    }

    public final void onViewRecycled() {
    }
}
