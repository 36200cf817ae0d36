/*
 * Runs LandscapeThumbnail.render on a background thread and reports the result on the main thread
 * through two signals. execute takes the source URI, target width and target height as strings,
 * and setLandscape must be called first because the background step reads that field. After
 * completion, onFileReady fires only for a non-null file, then onComplete always fires, and both
 * signals drop their listeners.
 */
package app.landscape;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;

import app.events.Signal;

import yo.lib.gl.stage.landscape.LandscapeInfo;

public class ThumbnailTask extends AsyncTask<String, Void, File> {
    private String cacheDir;
    private LandscapeInfo landscape;

    static private Paint dimPaint = new Paint();

    static {
        dimPaint.setAlpha(180);
    }

    static private Paint tintPaint;

    static {
        tintPaint = new Paint();
        PorterDuffColorFilter filter = new PorterDuffColorFilter(0xff84c2ff, PorterDuff.Mode.SRC_IN);
        tintPaint.setColorFilter(filter);
    }

    public Signal<File> onFileReady = new Signal();
    public Signal onComplete = new Signal();

    @Override
    protected void onPostExecute(File result) {
        super.onPostExecute(result);
        if (result != null) {
            onFileReady.dispatch(result);
        }
        onComplete.dispatchNull();
        onComplete.removeAll();
        onFileReady.removeAll();
    }

    @Override
    protected File doInBackground(String... params) {
        Uri sourceUri = Uri.parse(params[0]);

        // Size strings that are not numeric throw NumberFormatException on the background thread.
        int targetWidth = Integer.parseInt(params[1]);
        int targetHeight = Integer.parseInt(params[2]);

        // cacheDir is passed on, but the LandscapeThumbnail constructor doesn't use it.
        LandscapeThumbnail helper = new LandscapeThumbnail(cacheDir);
        File result = helper.render(sourceUri, landscape, targetWidth, targetHeight);

        return result;
    }

    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    public void setLandscape(LandscapeInfo landscape) {
        this.landscape = landscape;
    }
}
