/*
 * Prepares a photo landscape identified by a URI and loads its manifest as part of the stage
 * preload. doContributePreloadTask wraps a group that is built on the main thread. In that group,
 * an optional removal of local files for a pending redownload runs before the manifest load. When
 * the manifest loads, remote landscapes get their file expiry extended and a server version check
 * at most daily, and both are persisted. Once the group succeeds, the collection's info replaces
 * the placeholder, and the views controller adds its own work to the shared preload group.
 */
package yo.lib.gl.stage.landscape.photo;

import android.net.Uri;

import java.io.File;
import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;
import app.core.task.DelayTask;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import rs.lib.mp.task.ThreadedTask;
import rs.lib.mp.time.DateUtil;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.CheckLandscapeServerVersionTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.gl.stage.landscape.RemoveLandscapeFilesTask;
import yo.lib.model.server.LandscapeServer;

public class PhotoLandscape extends Landscape {

    /**
     * Set only when the main preload group succeeds; read through isManifestLoaded().
     */
    private boolean myIsManifestLoaded;
    
    /**
     * Outer group built by doContributePreloadTask; handed to the views controller once the
     * manifest is in, and cancelled by doDispose if still unfinished.
     */
    private TaskGroup myPreloadTask;
    /**
     * Its string form is the landscape id looked up in LandscapeInfoCollection.
     */
    private Uri myUrl;

    private PhotoViewsController myViewsController;
    
	public PhotoLandscape(Uri url) {
        myUrl = url;

		myViewsController = new PhotoViewsController();
        // Added to the root part so it sits in the landscape's part tree; doInit later initialises
        // it.
        myRootPart.add(myViewsController);
	}

	private TaskGroup createMainPreloadTask() {
        // Must run on the main thread; doContributePreloadTask meets this by building the group
        // through a ThreadedTask bound to the main thread dispatcher.
        SystemContext.getInstance().mainThreadDispatcher.checkThread();

		TaskGroup task = new TaskGroup();
		task.setName("PhotoLandscape.mainTask()");
        String id = myUrl.toString();
		LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
        // The removal step is added before the manifest load and both run as successive tasks, so
        // the local copy is gone before the manifest is loaded.
        if (info != null && info.isRedownloadPending()) {
            File landscapeDirectory = LandscapeServer.resolveFile("landscape/" + parseShortId(id));
            if (landscapeDirectory.exists()) {
                RemoveLandscapeFilesTask removeTask = new RemoveLandscapeFilesTask(id);
                task.add(removeTask, false, "successive");
                // The flag is cleared and persisted only if removal succeeded, so a failed removal
                // leaves it pending for the next preload.
                removeTask.onFinishSignal.once(event1 -> {
                    if (removeTask.isSuccess()) {
                        info.setRedownloadPending(false);
                        info.apply();
                        LandscapeInfoCollection.geti().apply();
                    }
                });
            }
            else {
                // No directory means nothing to remove, so the flag is cleared straight away.
                info.setRedownloadPending(false);
                info.apply();
                LandscapeInfoCollection.geti().apply();
            }
        }
		Task2 loadTask = new LandscapeManifestLoadTask(myUrl.toString());
		loadTask.onFinishCallback = onLandscapeManifestLoad;
        task.add(loadTask, false, "successive");
		
		return task;
	}
    
    /**
     * Takes the second path segment, e.g. path /x/abc gives segments [x, abc] and returns abc;
     * fewer than two segments throws.
     */
    public static String parseShortId(Uri uri) {
        List<String> list = uri.getPathSegments();
        if (list.size() < 2) {
            throw new RuntimeException("pathSegments.size() is less than 2, url: " + uri);
        }
        return list.get(1);
    }

    public static String parseShortId(String url) {
        if (url == null) {
            throw new NullPointerException("url is null");
        }
        Uri uri = Uri.parse(url);
        return parseShortId(uri);
    }

	/**
	 * Does nothing if the load was cancelled or failed, or if this landscape was disposed
	 * meanwhile.
	 */
	private Task2.FinishCallback onLandscapeManifestLoad = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent e) {
			LandscapeManifestLoadTask t = (LandscapeManifestLoadTask)e.getTask();
			if (t.isCancelled()) return;
            if (t.getError() != null) return;
			if (isDisposed()) return;
            LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
			LandscapeInfo info = infoCollection.get(t.getLandscapeId());
			if (info == null) {
                DebugLog.reportIllegalState("info is null", "myUrl=" + myUrl + ", loadTask.getLandscapeId()=" + t.getLandscapeId());
                return;
			}
			if (info.getManifest() == null) {
                DebugLog.reportIllegalState("info.manifest is null", "myUrl=" + myUrl + ", loadTask.getLandscapeId()=" + t.getLandscapeId());
                return;
			}
            String id = info.getId();
			// Only remote landscapes get their expiry pushed out and a version check; both values
			// are written to info before info and the collection are applied.
			if (LandscapeInfo.isRemote(id)) {
                updateLandscapeFileTimestamp(info);
                startCheckVersionTaskIfRequired(info);
                info.apply();
                infoCollection.apply();
			}
		}
	};

    private void updateLandscapeFileTimestamp(LandscapeInfo info) {
        // The old value is read only for the log line, where a zero timestamp shows as ?.
        long lastUsedGmt = info.getFilesExpirationGmt();
        String id = info.getId();
        DebugLog.logInfo("PhotoLandscape.onManifestLoad(), id=" + id + ", lastUsed=" + (DateUtil.isZero(lastUsedGmt) ? "?" : DateUtil.formatDateTime(lastUsedGmt) + " GMT"));
        // Files expire one week from now
        lastUsedGmt = DateUtil.now() + 604800000L;
        info.setFilesExpirationGmt(lastUsedGmt);
    }

    private void startCheckVersionTaskIfRequired(LandscapeInfo info) {
        String id = info.getId();
        long now = DateUtil.now();
        long lastCheckGmt = info.getServerVersionCheckTimestamp();
        boolean isRemote = LandscapeInfo.isRemote(id);
        // At most one check per day
        if (isRemote && (DateUtil.isZero(lastCheckGmt) || now > lastCheckGmt + 86400000L)) {
            DebugLog.logInfo("CheckLandscapeServerVersion for " + id);
            info.setServerVersionCheckTimestamp(now);
            CheckLandscapeServerVersionTask versionTask = new CheckLandscapeServerVersionTask(id);
            versionTask.start();
        }
    }

    /**
     * On success, swaps the placeholder info given at init for the collection's info, points
     * assetsDir at its local path, then lets the views controller add its work to myPreloadTask.
     * On failure nothing is set and isManifestLoaded stays false.
     */
    private Task2.FinishCallback glAfterMainTaskFinish = event -> {
        Task2 mainTask = event.getTask();
        if (!mainTask.isSuccess()) return;
        myIsManifestLoaded = true;
        String id = myUrl.toString();
        LandscapeInfo info = LandscapeInfoCollection.geti().get(id);
        this.info = info;
        assetsDir = info.getLocalPath();
        myViewsController.afterManifestPreload(myPreloadTask);
    };

    @Override
    protected void doContributePreloadTask(TaskGroup taskGroup, YoStage stage) {
        myPreloadTask = new TaskGroup();
        // The ThreadedTask builds the group on the main thread dispatcher, so the thread check in
        // createMainPreloadTask holds.
        Task2 task = new ThreadedTask(SystemContext.getInstance().mainThreadDispatcher, () -> createMainPreloadTask());
        task.onFinishCallback = glAfterMainTaskFinish;
        myPreloadTask.add(task);
        myPreloadTask.setName("PhotoLandscape.myLoadTask, myUri=" + myUrl);
        // contentLoadTaskStart is reported once, when the group actually starts.
        myPreloadTask.onStartSignal.once((e) -> contentLoadTaskStart(myPreloadTask));
        // Wrapped in a DelayTask with 2000 and added as a successive step of the caller's group.
        taskGroup.add(new DelayTask(2000, myPreloadTask), false, "successive");
        myPreloadTask.setName("PhotoLandscape.myPreloadTask, myUri=" + myUrl);
    }

	@Override
	protected void doDispose() {
		if (myPreloadTask != null) {
			// Cancelling stops pending manifest and view loading for a landscape being disposed.
			if (!myPreloadTask.isFinished()) myPreloadTask.cancel();
			myPreloadTask = null;
		}
        super.doDispose();
	}

    @Override
    protected void doInit() {
        myViewsController.init();
    }

    public Uri getUrl () {
        return myUrl;
    }

    public void setUrl(Uri value) {
        myUrl = value;
    }



    @Override
    public String toString() {
        // Prefers the manifest name, then the URL, then the default text.
        if (info != null && info.getManifest().getName() != null) {
            return info.getManifest().getName();
        }
        if (myUrl != null) {
            return myUrl.toString();
        }
        return super.toString();
    }

    public boolean isManifestLoaded() {
        return myIsManifestLoaded;
    }
}
