/*
 * Loads a landscape's thumbnail as a Bitmap instead of into a view, and hands it to onLoaded
 * listeners. load gives the base loader's loadThumbnail a ThumbnailTarget whose loadInto runs the
 * Picasso request into a Target. Its cancel and showResource do nothing, so a resource shown in
 * place of a thumbnail yields no bitmap and no dispatch. The transform is switched off in the
 * constructor, before any load. dispose removes only the onLoaded listeners.
 */
package yo.host.ui.landscape.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import app.core.DebugLog;
import app.events.Signal;

import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.host.ui.landscape.cardimage.ThumbnailLoader;
import yo.lib.gl.stage.landscape.LandscapeInfo;

public final class BitmapThumbnailLoader extends ThumbnailLoader {
    public final Signal<Bitmap> onLoaded;

    public BitmapThumbnailLoader(Context context) {
        super(context);
        setTransformEnabled(false);
        onLoaded = new Signal<>();
    }

    public final void dispose() {
        onLoaded.removeAll();
    }

    public final void load(final LandscapeViewItem item) {
        DebugLog.logDebug("BitmapThumbnailLoader", "load: " + item.landscapeId);
        loadThumbnail(0, item, new ThumbnailTarget() {
            @Override
            public void loadInto(RequestCreator request, Callback callback) {
                // Failure makes the thumbnail again for file and content ids, at position 0;
                // other failures end silently with no dispatch.
                Target target = new Target() {
                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                        LandscapeInfo landscapeInfo = item.getInfo();
                        if (landscapeInfo != null) {
                            String id = landscapeInfo.getId();
                            if (id == null) {
                                // A landscape info without an id throws here instead of skipping
                                // the retry.
                                throw new IllegalStateException("Required value was null.");
                            }
                            // Own landscapes (file and content ids) get a second attempt
                            if (LandscapeInfo.Companion.isLocal(id) || LandscapeInfo.Companion.isContentUrl(id)) {
                                generateThumbnail(0, item);
                            }
                        }
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Picasso calls Target methods on the main thread, so listeners run there.
                        BitmapThumbnailLoader.this.onLoaded.dispatch(bitmap);
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {}
                };
                request.into(target);
                // Picasso holds only a weak reference to a Target, so it is kept in a field to
                // survive until the load finishes; a later load replaces it.
                retainTarget(target);
            }

            @Override
            public void cancel() {}

            @Override
            public void showResource(int resId) {}
        });
    }

    private Target target;

    public final void retainTarget(Target target) {
        this.target = target;
    }
}
