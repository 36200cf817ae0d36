/*
 * Loads a landscape thumbnail for a list position straight into an ImageView by giving
 * loadThumbnail a ThumbnailTarget bound to that view. cancel drops Picasso's pending request for
 * the view. loadInto passes the base loader's Callback through, so the loader hears of success or
 * failure. showResource sets a drawable resource directly.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.host.ui.landscape.cardimage.ThumbnailLoader;

public final class ImageViewThumbnailLoader extends ThumbnailLoader {
    public ImageViewThumbnailLoader(Context context) {
        super(context);
    }

    public final void load(int position, LandscapeViewItem item, final ImageView targetView) {
        loadThumbnail(position, item, new ThumbnailTarget() {
            @Override
            public void cancel() {
                ImageViewThumbnailLoader.this.getPicasso().cancelRequest(targetView);
            }

            @Override
            public void loadInto(RequestCreator request, Callback callback) {
                request.into(targetView, callback);
            }

            @Override
            public void showResource(int resId) {
                targetView.setImageResource(resId);
            }
        });
    }
}
