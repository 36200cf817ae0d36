/*
 * Loads an image from a URL into an ImageView with Picasso, scaled to fit the view, and shows the
 * given drawable resource until the load completes.
 */
package yo.host.ratedialog;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import app.core.DebugLog;

import rs.lib.core.Debug2;

public class ImageLoader {
	public static void loadImage(Context context, String url, int placeholderResId, ImageView imageView) {
		boolean debug = Debug2.enabled;
		// fit() waits until the view has been measured and resizes to its bounds; the callback
		// only logs, so a failed load changes nothing further.
		Picasso.get().load(url).fit().placeholder(placeholderResId).into(imageView, new Callback() {
			public void onSuccess() {
				DebugLog.logInfo("loadWithPicasso(), onSuccess()");
			}

			public void onError(Exception e) {
				DebugLog.logSevere("loadWithPicasso(), image loading, onError()");
			}
		});
	}
}
