/*
 * Runs a Picasso request synchronously and returns its bitmap, or null after logging anything
 * thrown.
 */
package yo.host.ratedialog;

import android.graphics.Bitmap;

import com.squareup.picasso.RequestCreator;

import app.core.DebugLog;

public final class PicassoKt {
    public static final Bitmap getSafely(RequestCreator requestCreator) {
        try {
            return requestCreator.get();
        } catch (Throwable e) {
            DebugLog.logThrowable(e);
            return null;
        }
    }
}
