/*
 * Obtains a landscape manifest for an id and records it in the shared LandscapeInfoCollection.
 * Local file and content ids are read directly by a LandscapeManifestDiskLoadTask; other ids first
 * download into the landscape storage path with a FileDownloadTask, whose success adds a disk load
 * for that same path. A successful disk load stores the manifest, and for non-content sources the
 * local path, on the id's LandscapeInfo. Retries, which the constructor enables, delete the
 * download path and start over.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;

import app.download.FileDownloadTask;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

public class LandscapeManifestLoadTask extends TaskGroup {
    private String landscapeId;

    public LandscapeManifestLoadTask(String id) {
        super();
        landscapeId = id;
        setUserCanRetryAfterError(true);
    }

    private void addDiskLoadTask(Uri u) {
        Task2 task = new LandscapeManifestDiskLoadTask(u);
        task.onFinishSignal.add(e -> {
            LandscapeManifestDiskLoadTask t = (LandscapeManifestDiskLoadTask) ((TaskEvent) e).getTask();
            // A failed disk load leaves the collection untouched.
            if (!t.isSuccess()) return;
            onManifestLoaded(t.getResult(), t.getUrl());
        });
        add(task, false, "successive");
    }

    private void afterDownload() {
        addDiskLoadTask(composeLandscapeDirUrl());
    }

    private Uri composeLandscapeDirUrl() {
        String shortId = PhotoLandscape.parseShortId(landscapeId);
        return Uri.parse("file://" + LandscapeServer.resolveFile("landscape/" + shortId).getAbsolutePath());
    }

    /**
     * manual is forwarded to the download task; the initial load passes false and a retry passes
     * its lastTry flag.
     */
    private void load(boolean manual) {
        if (LandscapeInfo.isLocal(landscapeId)) {
             Uri u = Uri.parse(landscapeId);
             addDiskLoadTask(u);
             return;
        } else if (LandscapeInfo.isContentUrl(landscapeId)) {
            Uri u = Uri.parse(landscapeId);
            addDiskLoadTask(u);
            return;
        }

        String shortId = PhotoLandscape.parseShortId(landscapeId);
        String url = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj");

        File file = LandscapeServer.resolveFile("landscape/" + shortId);
        FileDownloadTask task = new FileDownloadTask(url, file);
        task.manual = manual;
        task.onFinishCallback = event -> {
            if (!task.isSuccess()) return;
            afterDownload();
        };
        add(task, false, "successive");
    }

    /**
     * Reuses the collection's existing LandscapeInfo for the id or creates and registers one, so
     * the manifest always lands on the collection's entry.
     */
    private void onManifestLoaded(LandscapeManifest manifest, Uri url) {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        LandscapeInfo lInfo = collection.get(landscapeId);
        if (lInfo == null) {
            lInfo = new LandscapeInfo(landscapeId);
            collection.put(lInfo);
        }
        lInfo.setManifest(manifest);
        if (!"content".equalsIgnoreCase(url.getScheme())) lInfo.setLocalPath(url.toString().replace("file://", ""));
    }

    @Override
    protected void doInit() {
        super.doInit();
        load(false);
    }

    @Override
    protected void doRetry(boolean lastTry) {
        // Removes the previous download target before reloading.
        String path = composeLandscapeDirUrl().getPath();
        File dir = new File(path);
        if (dir.exists()) {
            dir.delete();
        }
        load(lastTry);
    }

    public String getLandscapeId() {
        return landscapeId;
    }
}
