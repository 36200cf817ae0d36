/*
 * Loads a texture from an appdata file in a chain of steps. First, a main-thread group runs a
 * purge-timeout task and then a download from the appdata server. When that group succeeds, a
 * bitmap decode task for the downloaded file is added to the outer load group, and its pixels are
 * set on the texture. The outer group's finish handler calls errorFinish on error or done() on
 * success, and does nothing on cancellation. Start and retry both build the chain anew, and cancel
 * stops the group if it is running.
 */
package yo.lib.gl.stage.util;

import android.content.Context;

import java.io.File;

import app.core.DebugLog;
import app.core.SystemContext;
import app.bitmap.BitmapRequestLoadTask;
import app.bitmap.PixelBuffer;
import app.download.FileDownloadTask;
import app.download.FilePurgeManager;
import app.render.AsyncTask2;
import app.render.BaseTexture;
import app.util.DeviceUtils;

import rs.lib.core.RsError;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.task.ThreadedTask;
import rs.lib.util.PathUtils;

public class AppdataTextureDownloadTask extends AsyncTask2 {
    /**
     * Set only when the download finishes with no error and no cancellation; afterMainFinish reads
     * it as the file to decode.
     */
    private String myBitmapPath;
    private TaskGroup myLoadTask;
    private String myServerPath;


    protected AppdataTextureDownloadTask(BaseTexture texture, String serverPath) {
        super(texture);
        myServerPath = serverPath;
    }

    /**
     * Adds the decode step to the same outer group as the download step, so the group's finish
     * handler also covers it.
     */
    private void afterMainFinish() {
        BitmapRequestLoadTask task = new BitmapRequestLoadTask(myBitmapPath, false, myBaseTexture.getTextureManager().getRenderer().name);
        task.onFinishCallback = e -> {
            PixelBuffer bitmap = task.getBitmap();
            if (task.isCancelled()) {
                return;
            }
            // A cancelled or failed decode leaves the texture's pixels unchanged.
            if (!task.isSuccess()) return;
            myBaseTexture.setPixelBuffer(bitmap, myBitmapPath, false);
        };
        myLoadTask.add(task);
    }

    private void bitmapReadyOnDisk(FileDownloadTask task) {
        myBitmapPath = task.cachedFile.getPath();
    }

    private FileDownloadTask createDownloadTask() {
        String url = yo.lib.model.server.AppdataServer.serverUrl + "/" + myServerPath;
        // The folders of the server path are mirrored under appdata, both in the app files
        // directory and in the cache directory used as the override location.
        String relativePath = PathUtils.getParentPath("appdata/" + myServerPath);
        Context context = SystemContext.getInstance().getContext();
        File permanentDir = new File(context.getFilesDir(), relativePath);
        File overrideDir = new File(DeviceUtils.getCacheDirectory(context), relativePath);
        FileDownloadTask fileTask = new FileDownloadTask(url, permanentDir);
        fileTask.setOverrideDir(overrideDir);
        // The download is registered with the purge manager only once it actually starts.
        fileTask.onStartSignal.add((e) -> {
            FilePurgeManager.getInstance().addTask(fileTask);
        });

        // Only a clean finish records the cached file path; an error or a cancellation returns
        // early and leaves myBitmapPath unset.
        fileTask.onFinishCallback = (task) -> {
            DebugLog.logInfo("downloadTask=" + fileTask);
            if (fileTask.isCancelled()) {
                return;
            }
            if (fileTask.getError() != null) {
                return;
            }
            bitmapReadyOnDisk(fileTask);
        };

        return fileTask;
    }

    private void load() {
        myLoadTask = new TaskGroup();
        myLoadTask.setName("AppdataTextureDownloadTask.myLoadTask");
        // The handler clears myLoadTask before it reads the result, so a later doCancel finds
        // nothing to cancel.
        myLoadTask.onFinishCallback = (task) -> {
            Task2 t = myLoadTask;
            myLoadTask = null;
            RsError error = t.getError();
            if (t.isCancelled()) {
                return;
            }
            if (error != null) {
                errorFinish(error);
                return;
            }
            done();
        };

        ThreadedTask mainTask = new ThreadedTask(SystemContext.getInstance().mainThreadDispatcher, () -> {
                TaskGroup tg = new TaskGroup();
                tg.setName("AppdataTextureDownloadTask.c");
                // Both steps are added as "successive", so the download runs after the purge
                // timeout task.
                tg.add(FilePurgeManager.getInstance().createPurgeTimeoutTask(), false, "successive");
                tg.add(createDownloadTask(), false, "successive");
                return tg;
            });
        // The decode step is scheduled only after the download group succeeds, since it needs the
        // cached file path.
        mainTask.onFinishCallback = (e) -> {
            if (mainTask.isSuccess()) {
                afterMainFinish();
            }
        };

        myLoadTask.add(mainTask);
        myLoadTask.start();
    }

    @Override
    protected void doCancel() {
        if (myLoadTask != null) {
            if (myLoadTask.isRunning()) {
                myLoadTask.cancel();
            }
            myLoadTask = null;
        }
    }

    @Override
    protected void doRetry(boolean forced) {
        // The forced flag is ignored, and a retry rebuilds the whole chain, including the purge
        // wait.
        load();
    }

    @Override
    protected void doStart() {
        load();
    }

    public static class Builder extends AsyncTask2.TaskFactory {

        private final BaseTexture myTexture;
        private final String myServerPath;

        public Builder(BaseTexture texture, String serverPath) {
            myTexture = texture;
            myServerPath = serverPath;
        }

        @Override
        public AsyncTask2 create() {
            // Each call returns a new task, so no task instance is reused between loads.
            return new AppdataTextureDownloadTask(myTexture, myServerPath);
        }
    }
}
