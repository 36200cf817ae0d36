/*
 * Runs one save of a PhotoData's landscape. onPreExecute fills in a missing horizon level,
 * doInBackground calls the chosen saver and times it, and onPostExecute may store the returned
 * path and then reports the saver's saved flag. The photoData passed in is changed in place by the
 * constructor, onPreExecute and onPostExecute.
 */
package yo.valdero.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import app.core.DebugLog;

import app.valdero.utils.AppLog;

import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.valdero.core.storage.DocumentSaver;
import yo.valdero.core.storage.FileSaver;
import yo.valdero.core.storage.LandscapeSaver;

/**
 * Saves the landscape on a background thread and hands the saved flag to the callback.
 * DocumentSaver is used with scoped storage, and FileSaver otherwise.
 */
public class SaveLandscapeTask extends AsyncTask<String, Void, String> {
    private final PhotoData photoData;
    private boolean useFastPath;
    private PhotoLandscapeHelper.ResultCallback callback;
    private final Context context;
    private LandscapeSaver saver;

    public SaveLandscapeTask(Context context, PhotoData photoData, PhotoLandscapeHelper.ResultCallback callback) {
        this.photoData = photoData;
        this.callback = callback;
        this.context = context;
        this.saver = new FileSaver(photoData);
        // With scoped storage, the photo is marked pending save before the DocumentSaver takes it,
        // so onPostExecute later leaves landscapeInfo's local path unchanged.
        if (DebugLog.isScopedStorage) {
            this.photoData.setPendingSave(true);
            saver = new DocumentSaver(photoData);
        }
        saver.setDeleteSource(useFastPath);
        new PhotoLandscapeHelper(context);
    }

    @SuppressLint("NewApi")
    @Override
    protected String doInBackground(String... strings) {
        AppLog.log("SaveLandscapeTask", "doInBackground");
        long t = System.currentTimeMillis();
        // The result of save() is cast to String, and that string is what onPostExecute receives.
        String res = (String) saver.save();
        AppLog.log("SaveLandscapeTask", "doInBackground: finished in %d ms", System.currentTimeMillis() - t);
        return res;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before the save, so a default view without a horizon level gets
        // 500 before it is written.
        LandscapeViewManifest defaultView = photoData.landscapeInfo.getManifest().getDefaultView();
        if (!defaultView.isHorizonLevelSet()) {
            defaultView.setHorizonLevel(500);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        AppLog.log("SaveLandscapeTask", "onPostExecute: result=%s", result);
        // Only a photo that is not pending save takes the returned string as its local path; the
        // callback then gets saver.saved, not the string.
        if (!photoData.getPendingSave()) {
            photoData.landscapeInfo.setLocalPath(result);
        }
        if (callback != null) {
            callback.onResult(saver.saved);
        }
    }

	public void setUseFastPath(boolean enabled) {
		useFastPath = enabled;
	}

    public void setCallback(PhotoLandscapeHelper.ResultCallback callback) {
        this.callback = callback;
    }
}
