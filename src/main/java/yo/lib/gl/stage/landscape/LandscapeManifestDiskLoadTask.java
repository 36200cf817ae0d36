/*
 * Loads a landscape manifest from a file or content URI on a background thread and reports the
 * outcome back on the main thread. doStart spawns a thread running load, which opens the source,
 * parses either the plain manifest inside a directory or the first zip entry ending in "ywlj", and
 * stores the parsed manifest in myResult. Every path through load, success or failure, ends in
 * loadFinished, which posts onLoadFinish to the main thread where the task completes with done or
 * errorFinish. Callers read getResult after a successful finish.
 */
package yo.lib.gl.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.core.DebugLog;
import app.core.SystemContext;

import org.json.JSONException;

import rs.lib.core.Log2;
import rs.lib.core.RsError;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;

import yo.lib.utils.IoUtils;

public class LandscapeManifestDiskLoadTask extends Task2 {
    /**
     * Required source; the constructor rejects null, so load can call getScheme without a check.
     */
    private final Uri myUrl;
    /**
     * Set by the worker thread only after parsing succeeds; it stays null on every error path.
     */
    private LandscapeManifest myResult;
    private Context myContext = SystemContext.getInstance().getContext();

    public LandscapeManifestDiskLoadTask(Uri url) {
        super();
        if (url == null) throw new RuntimeException("url is null");
        myUrl = url;
    }

    private void load() {
        String scheme = myUrl.getScheme();
        boolean local = "file".equals(scheme);
        boolean local2 = "content".equals(scheme);
        InputStream is = null;
        try {
            if (local || local2) {
                // A landscape directory holds the plain manifest file, anything else is read as a zip archive
                boolean isDirectory = false;
                // Content URIs are opened through the content resolver and are always read as zip,
                // since the directory check below applies only to file paths.
                if (local2) {
                    is = myContext.getContentResolver().openInputStream(myUrl);
                } else {
                    String path = myUrl.getPath();
                    File infoFile = new File(path);
                    if (infoFile.isDirectory()) {
                        File file = new File(path, "landscape.ywlj");
                        is = new FileInputStream(file);
                        isDirectory = true;
                    } else {
                        is = new FileInputStream(infoFile);
                    }
                }
                LandscapeManifest manifest = null;
                if (!isDirectory) {
                    // Scans entries in order and parses the first whose name ends in "ywlj";
                    // loadJson reads from the zip stream while it is positioned at that entry, and
                    // other entries are closed and skipped.
                    ZipInputStream zipStream = new ZipInputStream(is);
                    ZipEntry ze;
                    while ((ze = zipStream.getNextEntry()) != null) {
                        if (ze.getName().endsWith("ywlj")) {
                            manifest = LandscapeManifest.loadJson(zipStream);
                            break;
                        }
                        zipStream.closeEntry();
                    }
                    // An archive with no matching entry, including an empty one, fails with
                    // "Missing info zip entry".
                    if (manifest == null) {
                        loadFinished(new RsError("error", "Missing info zip entry"));
                        return;
                    }
                    myResult = manifest;
                } else {
                    manifest = LandscapeManifest.loadJson(is);
                    myResult = manifest;
                }
                loadFinished(null);
            } else {
                loadFinished(new RsError("error", "Unexpected scheme \"" + scheme + "\"" + "\n" + "url: \"" + myUrl + "\""));
            }
        } catch (IllegalStateException e) {
            loadFinished(new RsError("error", LocaleManager.getString("Error"), e.getMessage()));
        } catch (IllegalArgumentException e) {
            // For a content URI that no longer resolves to an existing document, a user-facing
            // "loadError" is reported instead of the generic error and analytics assert.
            if (local2 && !androidx.documentfile.provider.DocumentFile.fromSingleUri(myContext, myUrl).exists()) {
                loadFinished(new RsError("loadError", LocaleManager.getString("Landscape load error")));
            } else {
                DebugLog.analyticsAssertLabeled("LandscapeManifestDiskLoadTask.zip.IllegalArgumentException", "myUrl=" + myUrl);
                loadFinished(new RsError("error", LocaleManager.getString("Error"), e.getMessage()));
            }
        } catch (SecurityException e) {
            RsError error;
            // Denied access is mapped to the "storageAccessDenied" code, with the raw exception
            // message kept as details.
            if (e.getMessage().startsWith("Permission Denial")) {
                error = new RsError("storageAccessDenied", LocaleManager.getString("Storage access denied"));
                error.setDetails(e.getMessage());
            } else {
                error = new RsError("error", LocaleManager.getString("Error"), e.getMessage());
            }
            loadFinished(error);
        } catch (IOException e) {
            loadFinished(new RsError("error", LocaleManager.getString("Error"), e.getMessage()));
        } catch (JSONException ex) {
            // A manifest that fails to parse inside a landscape directory is deleted so a later
            // load doesn't read the same bad file; zip sources are left in place.
            String path = myUrl.getPath();
            File dir = new File(path);
            if (dir.isDirectory()) {
                File file = new File(path, "landscape.ywlj");
                removeBadFile(file);
            }
            loadFinished(new RsError("error", LocaleManager.getString("Manifest JSON error")));
        } finally {
            // Closes whichever stream was opened; is stays null when the scheme is rejected.
            IoUtils.closeSilently(is);
        }
    }

    private void loadFinished(final rs.lib.core.RsError error) {
        // Completion runs on the main thread; the isFinished check drops the result if the task
        // has already ended by then.
        getThreadController().executeOnMainThread(() -> {
            if (isFinished()) return null;
            onLoadFinish(error);
            return null;
        });
    }

    private void onLoadFinish(rs.lib.core.RsError error) {
        // Balances the increment in doStart, so startTimeMs counts loads still in flight, the
        // running figure in doStart's error message.
        DebugLog.startTimeMs--;
        log("onLoadFinish: %s, ok=%b", myUrl, myResult != null);
        // A cancelled task returns here without calling done or errorFinish.
        if (isCancelled()) {
            return;
        }

        if (error != null) {
            errorFinish(error);
            return;
        }

        done();
    }

    private void removeBadFile(File file) {
        if (!file.exists()) {
            return;
        }
        DebugLog.logDebugFormat("LandscapeManifestDiskLoadTask", "removeBadFile: %s", file.getAbsolutePath());
        file.delete();
    }

    @Override
    protected void doStart() {
        log("doStart: %s", myUrl);
        // lastTimeMs counts every started load and startTimeMs the ones not yet finished; both
        // appear in the message if thread creation runs out of memory.
        DebugLog.lastTimeMs++;
        DebugLog.startTimeMs++;
        try {
            // Each load gets its own thread, so doStart returns immediately.
            new Thread(this::load).start();
        }
        catch (OutOfMemoryError e) {
            throw new RuntimeException("Looks like too many download threads, running=" + DebugLog.startTimeMs + ", total=" + DebugLog.lastTimeMs + "\n" + "caused by " + Log2.getStackTraceString(e));
        }
    }

    public LandscapeManifest getResult() {
        return myResult;
    }

    public Uri getUrl() {
        return myUrl;
    }
}
