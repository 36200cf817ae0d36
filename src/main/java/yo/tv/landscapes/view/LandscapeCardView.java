/*
 * Leanback image card sized in dp and filled per item by bind(); callers load the picture through
 * getImage().
 */
package yo.tv.landscapes.view;

import android.content.Context;
import android.widget.ImageView;

import androidx.leanback.widget.ImageCardView;

import rs.lib.mp.locale.LocaleManager;

import yo.tv.landscapes.LandscapeItem;

/**
 * A 200 dp square landscape card with its name; the thumbnail is loaded into getImage().
 */
public class LandscapeCardView extends ImageCardView {

    public LandscapeCardView(Context context) {
        super(context);
        // dp to px, e.g. density 2.0 gives 400 px.
        int size = Math.round(200 * context.getResources().getDisplayMetrics().density);
        setMainImageDimensions(size, size);
        setFocusable(true);
    }

    public void bind(LandscapeItem item) {
        // The localized manifest name when info with a manifest exists; otherwise the raw
        // landscape id.
        setTitleText(item.item.getInfo() != null && item.item.getInfo().hasManifest()
                ? LocaleManager.getString(item.item.getInfo().getManifest().getName())
                : item.item.getLandscapeId());
        // The old image is cleared, so a reused card shows none until the new thumbnail is loaded.
        setMainImage(null);
        // Cards of a disabled category are drawn at half opacity.
        setAlpha(item.category.getEnabled() ? 1f : 0.5f);
    }

    public ImageView getImage() {
        return getMainImageView();
    }
}
