/*
 * Downloads a zipped sprite tree for a name and version, unpacks it and loads it for a renderer.
 * doInit runs a LoadTask through a ThreadedTask on the main thread dispatcher. That LoadTask first
 * waits on a purge-timeout task from FilePurgeManager and then adds a SpriteTreeFileDownloadTask.
 * When the download succeeds, it locates the .bin file and adds a SpriteTreeDiskLoadTask bound to
 * the renderer's thread controller, and on success the loaded tree is copied into this task's
 * spriteTree. Cancellation passes both ways between this task and the main-thread task, and a
 * retry builds a fresh LoadTask carrying the retry flag.
 */
package rs.lib.gl.sprite;

import java.io.File;
import java.util.HashMap;

import app.core.DebugLog;
import app.core.SystemContext;
import app.download.FilePurgeManager;
import app.events.Signal;
import app.render.FrameRenderer;
import app.eventloop.ThreadController;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;
import rs.lib.core.RsError;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskBuilder;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.task.ThreadedTask;

public class SpriteTreeDownloadTask extends SpriteTreeBaseTask {
    /**
     * Dispatched with null each time a LoadTask starts, including LoadTasks built by a retry.
     */
    public Signal loadSignal = new Signal<>();
    /**
     * Optional second directory: it becomes the file download's override directory and is searched
     * when the .bin file is missing under rootDir.
     */
    protected File cacheDir = null;
    private ThreadedTask mainThreadTask;
    private File rootDir;
    private String fileName;
    private final int version;
    private final String zipUrl;
    private String stageName;
    private RuntimeException creationTrace;
    /**
     * Used only when Debug2.enabled. Maps each zip URL to the task that last started it, so a
     * second start for the same URL and renderer gets reported; doFinish removes the entry.
     */
    private static HashMap pendingTasks;

    /**
     * Builds a new LoadTask whenever the ThreadedTask asks for one; retry becomes the LoadTask's
     * forceRetry and from there the download's manual flag.
     */
    private class LoadTaskFactory implements TaskBuilder {
        public boolean retry;

        @Override
        public Task2 build() {
            return new LoadTask(this.retry);
        }
    }

    private class LoadTask extends TaskGroup {
        private final boolean forceRetry;
        private ThreadedTask diskLoadTask;
        private Task2.FinishCallback downloadFinishListener = new Task2.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                // Runs when the file download finishes; on failure it adds no disk load.
                Task2 task = (SpriteTreeFileDownloadTask) event.getTask();
                DebugLog.logInfo("downloadTask.isSuccess()=" + task.isSuccess());
                if (!task.isSuccess()) {
                    return;
                }
                // Files are named after the sprite name and version: name forest and version 3
                // give rootDir/forest_3, to which the disk load appends .png and .bin.
                String fileName = "/" + SpriteTreeDownloadTask.this.fileName + "_" + SpriteTreeDownloadTask.this.version;
                String dir = SpriteTreeDownloadTask.this.rootDir.getPath();
                String path = dir + fileName;
                File file = new File(path + ".bin");
                // The cache directory is tried only when one is set and the .bin file is missing
                // under rootDir. With no cache directory, the rootDir path is used as it is.
                if (SpriteTreeDownloadTask.this.cacheDir != null && !file.exists()) {
                    dir = SpriteTreeDownloadTask.this.cacheDir.getPath();
                    path = dir + fileName;
                    file = new File(SpriteTreeDownloadTask.this.cacheDir.getPath() + fileName + ".bin");
                    if (!file.exists()) {
                        ErrorLogger.setValue("filePath", path);
                        ErrorLogger.report(new IllegalStateException("SpriteTree bin file missing even in cache"));
                        errorFinish(new RsError("error", LocaleManager.getString("Error")));
                        return;
                    }
                }
                if (SpriteTreeDownloadTask.this.renderer.isDisposed()) {
                    errorFinish(new RsError("error", "Error"));
                    return;
                }
                ThreadController threadController = SpriteTreeDownloadTask.this.renderer.getThreadController();
                // With no thread controller, the disposal and cancel flags are recorded first.
                // Debug builds then throw, and other builds finish with a "Renderer disposed"
                // error.
                if (threadController == null) {
                    RuntimeException e = new IllegalStateException("glThreadController is null");
                    ErrorLogger.setValue("disposed", isDisposed());
                    ErrorLogger.setValue("cancelled", isCancelled());
                    ErrorLogger.setValue("myRenderer.isDisposed()", SpriteTreeDownloadTask.this.renderer.isDisposed());
                    if (Debug2.enabled) {
                        throw e;
                    } else {
                        errorFinish(new RsError("error", "Renderer disposed"));
                        return;
                    }
                }
                DebugLog.logInfo("before myDiskLoadTask = new ThreadSwitchTask()");
                String path2 = path;
                // The supplier builds the disk load with useCache false on the unpacked path, and
                // the ThreadedTask wrapping it is bound to the renderer's thread controller.
                LoadTask.this.diskLoadTask = new ThreadedTask(threadController, () -> new SpriteTreeDiskLoadTask(SpriteTreeDownloadTask.this.renderer, path2, false));
                LoadTask loadTask = LoadTask.this;
                loadTask.add(loadTask.diskLoadTask);
            }
        };

        public LoadTask(boolean forceRetry) {
            this.forceRetry = forceRetry;
        }

        @Override
        protected void doFinish(TaskEvent event) {
            // On success the tree is taken from the disk load task wrapped by the ThreadedTask;
            // the reference to that task is cleared either way.
            super.doFinish(event);
            if (isSuccess()) {
                SpriteTreeDiskLoadTask spriteTreeLoadTask = (SpriteTreeDiskLoadTask)this.diskLoadTask.getTarget();

                SpriteTreeDownloadTask.this.spriteTree = spriteTreeLoadTask.getSpriteTree();
            }
            this.diskLoadTask = null;
        }

        @Override
        protected void doInit() {
            String loadTaskName = "LoadTask(), fileName=" + SpriteTreeDownloadTask.this.fileName;
            this.setName(loadTaskName);
            // Only the purge-timeout task is added here. Its finish callback starts the download
            // whatever that task's outcome.
            Task2 acquireTask = acquireTask();
            add(acquireTask);
        }

        @Override
        protected void doStart() {
            DebugLog.logInfo("SpriteTreeDownloadTask.doStart()");
            super.doStart();
            SpriteTreeDownloadTask.this.loadSignal.dispatch(null);
        }

        private Task2 acquireTask() {
            FilePurgeManager filePurgeManager = FilePurgeManager.getInstance();
            Task2 diskSpaceAcquisitionTask = filePurgeManager.createPurgeTimeoutTask();
            diskSpaceAcquisitionTask.onFinishCallback = event -> startDownload();

            return diskSpaceAcquisitionTask;
        }

        private void startDownload() {
            FilePurgeManager filePurgeManager = FilePurgeManager.getInstance();
            // Registers this LoadTask with FilePurgeManager before the download child is added.
            filePurgeManager.addTask(this);

            SpriteTreeFileDownloadTask downloadTask = new SpriteTreeFileDownloadTask(SpriteTreeDownloadTask.this.fileName, SpriteTreeDownloadTask.this.version, SpriteTreeDownloadTask.this.zipUrl, SpriteTreeDownloadTask.this.rootDir);
            downloadTask.setOverrideDir(SpriteTreeDownloadTask.this.cacheDir);
            downloadTask.manual = this.forceRetry;
            downloadTask.onFinishCallback = this.downloadFinishListener;

            add(downloadTask);
        }
    }

    /**
     * The zip URL is serverUri/name_version.zip, so forest and 3 give serverUri/forest_3.zip.
     * Debug builds keep the creation stack and stage name for the duplicate-launch report.
     * setUserCanRetryAfterError(true) enables doRetry.
     */
    public SpriteTreeDownloadTask(String spriteTreeName, int version, FrameRenderer renderer, File rootDir, String serverUri) {
        super(renderer);
        DebugLog.logInfo("SpriteTreeDownloadTask(), serverDir=" + serverUri + ", fileName=" + spriteTreeName);
        renderer.getThreadController().verify();
        this.rootDir = rootDir;
        this.fileName = spriteTreeName;
        this.version = version;

        String fileName = this.fileName + "_" + version + ".zip";
        this.zipUrl = serverUri + "/" + fileName;
        String taskName = "SpriteTreeDownloadTask(), zipName=" + fileName;
        setName(taskName);
        if (Debug2.enabled) {
            this.creationTrace = new RuntimeException();
            this.stageName = ((DisplayObject)renderer.stage).name;
        }
        setUserCanRetryAfterError(true);
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        DebugLog.logInfo("SpriteTreeDownloadTask.doFinish(), myZipUrl=" + this.zipUrl);
        // Removing the URL entry lets a later task for the same file start without a duplicate
        // report.
        if (Debug2.enabled) {
            pendingTasks.remove(this.zipUrl);
        }
        // If this task was cancelled while the main-thread task still runs, the cancel is passed
        // down. The reference is cleared in every case.
        if (isCancelled() && this.mainThreadTask != null && mainThreadTask.isRunning()) {
            DebugLog.logInfo("Before myMainThreadTask.cancel()");
            this.mainThreadTask.cancel();
        }
        this.mainThreadTask = null;
    }

    @Override
    protected void doInit() {
        DebugLog.logInfo("SpriteTreeDownloadTask.doInit(), myUri=" + this.zipUrl + ", stage.name=" + ((DisplayObject)this.renderer.stage).name);
        // Debug builds recapture the trace and stage name at init. A pending task for the same URL
        // whose renderer has the same hash code is reported with its state and stack, and this
        // task then takes the map entry.
        if (Debug2.enabled) {
            this.creationTrace = new RuntimeException();
            this.stageName = ((DisplayObject)this.renderer.stage).name;
            if (pendingTasks == null) {
                pendingTasks = new HashMap();
            }
            SpriteTreeDownloadTask pending = (SpriteTreeDownloadTask)pendingTasks.get(this.zipUrl);
            if (pending != null && pending.renderer.hashCode() == this.renderer.hashCode()) {
                ErrorLogger.setValue("myStageName", this.stageName);
                ErrorLogger.setValue("myZipUrl", this.zipUrl);
                ErrorLogger.setValue("pending.finished", pending.isFinished());
                ErrorLogger.setValue("pending.cancelled()", pending.isCancelled());
                ErrorLogger.setValue("pending.error", "" + pending.getError());
                ErrorLogger.setValue("renderer.hash", this.renderer.hashCode());
                ErrorLogger.setValue("pending.renderer.hash", pending.renderer.hashCode());
                ErrorLogger.setValue("pending.stack", Log2.toStackString(pending.creationTrace, true));
                ErrorLogger.report(new IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"));
            }
            pendingTasks.put(this.zipUrl, this);
        }
        this.mainThreadTask = new ThreadedTask(SystemContext.getInstance().mainThreadDispatcher, new LoadTaskFactory());
        // A cancelled main-thread task also cancels this task, unless this task is already
        // cancelled.
        mainThreadTask.onFinishCallback = event -> {
            if (!isCancelled() && mainThreadTask.isCancelled()) {
                cancel();
            }
        };
        this.mainThreadTask.setName("SpriteTreeDownloadTask.myMainThreadTask, myZipUrl=" + this.zipUrl);
        add(this.mainThreadTask);
    }

    @Override
    protected final void doRetry(boolean v) {
        setError(null);
        if (mainThreadTask != null && mainThreadTask.isRunning()) {
            throw new IllegalStateException("myMainThreadTask is running.");
        }
        LoadTaskFactory factory = new LoadTaskFactory();
        factory.retry = v;
        mainThreadTask = new ThreadedTask(SystemContext.getInstance().mainThreadDispatcher, factory);
        mainThreadTask.onFinishCallback = event -> {
            if (!isCancelled() && mainThreadTask.isCancelled()) {
                cancel();
            }
        };
        mainThreadTask.setName("SpriteTreeDownloadTask.doRetry().myMainThreadTask, myZipUrl=" + this.zipUrl);
        add(mainThreadTask);
    }

    @Override
    public String toString() {
        return super.toString() + ", myZipUrl=" + this.zipUrl;
    }

    public void setCacheDir(File value) {
        if (this.cacheDir == value) return;
        this.cacheDir = value;
    }
}
