/*
 * Background loader that builds a fresh PhotoData from a copy of the source, loads its photo
 * through PhotoLandscapeHelper and attaches a mask bitmap as previewBitmap. The mask comes from
 * the source's preview bitmap, or from MaskStore under the key "mask" when the source is marked
 * processed but holds no bitmaps. With a non-zero blur radius, the mask is replaced by the
 * helper's rotateBitmap output. Callers set the source, the blur radius and requireMask before
 * starting. The result is null on any failure.
 */
package app.valdero.loader;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.loader.content.AsyncTaskLoader;

import java.io.IOException;

import app.render.Vector2;

import yo.valdero.core.MaskStore;
import yo.valdero.core.PhotoData;
import yo.valdero.core.PhotoLandscapeHelper;

import app.valdero.utils.AppLog;

public class PhotoAndMaskLoader extends AsyncTaskLoader<PhotoData> {
    private final static String TAG = "PhotoAndMaskLoader";
    /**
     * Loader-owned copy made in setSource; loadInBackground changes its processed flag and
     * recycles it.
     */
    private PhotoData source;
    private int blurRadius = 0;
    private boolean requireMask;

    public PhotoAndMaskLoader(Context context) {
        super(context);
    }

    public void setSource(PhotoData eraserState) {
        this.source = new PhotoData(eraserState);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
    }

    @Override
    public PhotoData loadInBackground() {
        AppLog.logInfo(TAG, "loadInBackground: hasBackup=%b", source.processed);

        boolean success = false;
        PhotoLandscapeHelper photoEditor = new PhotoLandscapeHelper(getContext());
        PhotoData photo = null;
        Bitmap mask = null;

        try {
            photo = new PhotoData(source);

            //Restore the mask from backup when the source has no bitmaps but is marked as processed
            boolean reload = false;
            // A processed source without bitmaps means the mask must be read back from storage.
            if (source.resultBitmap == null && source.previewBitmap == null && source.processed) {
                reload = true;
                // Both objects are marked unprocessed once the restore path is taken.
                source.processed = false;
                photo.processed = false;
                AppLog.logInfo(TAG, "loadInBackground: restoring mask from backup ...");
                mask = MaskStore.get(getContext().getApplicationContext()).load("mask");
            } else {
                mask = photo.previewBitmap;
            }

            if (reload) {
                if (mask == null) {
                    AppLog.logWarning(TAG, "loadInBackground: problem restoring mask!!!");
                    return null;
                }

                Vector2 targetSize = new Vector2();
                targetSize.x = mask.getWidth();
                targetSize.y = mask.getHeight();
                // The helper's target size is taken from the restored mask's width and height.
                photoEditor.setTargetSize(targetSize);
                photoEditor.setMemoryMultiplier(6);
                AppLog.logInfo(TAG, "loadInBackground: restoring mask from backup ok");
            } else {
                //Detach the mask so that recycling the photo data keeps it
                source.previewBitmap = null;
                photo.previewBitmap = null;
                // Recycling happens only after the mask is detached from both objects.
                source.recycle();
                photo.recycle();
            }

            AppLog.logError(TAG, "loadInBackground: invoking GC ...");
            // Requests a collection after recycling, before the photo is loaded.
            Runtime.getRuntime().gc();

            AppLog.logInfo(TAG, "loadInBackground: loading photoData ...");
            photoEditor.loadPhoto(photo);

            if (blurRadius == 0 || photo.resultBitmap == null || mask == null || !photo.hasSourcePhoto()) {
                //Reuse the mask as is
                if (photo.resultBitmap != null && mask != null) {
                    // Frees whatever loadPhoto placed in previewBitmap before the mask takes its
                    // place.
                    if (photo.previewBitmap != null) photo.previewBitmap.recycle();
                    photo.previewBitmap = mask;
                }
            } else {
                //Replace the mask with a processed copy
                photo.previewBitmap = photoEditor.rotateBitmap(mask, blurRadius);
                // The original mask is freed once the processed copy exists.
                mask.recycle();
            }

            // A result bitmap is always required; the mask is required only when requireMask is
            // set.
            if (photo.resultBitmap != null && (!requireMask || photo.previewBitmap != null)) {
                success = true;
            }
        } catch (IOException | OutOfMemoryError e) {
            AppLog.logWarning(TAG, "loadInBackground: error %s", e.toString());
            e.printStackTrace();
            // On an error the mask is recycled and the method returns null, since success stays
            // false.
            if (mask != null) mask.recycle();
        }

        AppLog.logInfo(TAG, "loadInBackground: success=%b", success);
        return success ? photo : null;
    }

    public void setRequireMask(boolean b) {
        this.requireMask = b;
    }
}
