/*
 * Reads a JSON object from an app asset path or from a file, off the calling thread, and finishes
 * the task back on the task's thread controller. doStart builds a LoadRunnable, which records the
 * source on this task, and runs it on the executor or on a new thread. The runnable reads the text
 * and passes it through deliverText to textReady, which parses it, calls onJsonLoaded, then posts
 * finishLoad. I/O and parse failures are logged and reported through notifyError, which also posts
 * to the controller before calling errorFinish.
 */
package app.jsonload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.core.DebugLog;
import app.core.SystemContext;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.core.Log2;
import rs.lib.core.RsError;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.task.Task2;

public class JsonFileLoad extends Task2 {
    private File file;
    private String assetsPath;
    /**
     * When set, a file source that does not exist finishes the task successfully without loading
     * anything.
     */
    private boolean requireExists = false;
    private LoadRunnable loadTask;
    /**
     * When null, doStart starts a dedicated thread for each load and tracks it in DebugLog
     * counters.
     */
    private Executor executor;

    static {
        new Companion(null);
    }

    private final class LoadRunnable implements Runnable {
        public void run() {
            onJsonAvailable(null);
            Exception error = null;
            InputStream is;
            try {
                // The asset path is checked first, so if both an asset path and a file are set the
                // asset wins; with neither set nothing is delivered or reported.
                String path = getAssetsPath();
                if(path != null) {
                    is = SystemContext.geti().getAssets().open(path);
                    // Reads the asset to its end.
                    byte[] bytes = FileUtil.readAllBytes(is);
                    String text = new String(bytes, Charsets.UTF_8);
                    JsonFileLoad.deliverText(JsonFileLoad.this, text);

                    try {
                        is.close();
                    } catch (IOException closeError) {
                        error = closeError;
                        closeError.printStackTrace();
                    }

                } else {
                    File file = JsonFileLoad.this.getFile();
                    if(file != null) {
                        FileUtil fileUtil = FileUtil.INSTANCE;

                        String text = fileUtil.readFileText(file);
                        // A null result from readFileText is reported as an error with no message.
                        if(text == null)
                            notifyError(JsonFileLoad.this, new RsError("error", "Error"));
                        else
                            JsonFileLoad.deliverText(JsonFileLoad.this, text);
                    }

                }
            } catch (IOException ioe) {
                error = ioe;
                DebugLog.logSevere(StringsKt.trimIndent("Failed loading json, path: " + JsonFileLoad.this.getAssetsPath() + ", e...\n" + error));
            } catch (JSONException ioe) {
                error = ioe;
                DebugLog.logSevere(StringsKt.trimIndent("Json parsing error, path: " + JsonFileLoad.this.getAssetsPath() + ", e...\n" + error));
            }

            if(error != null) {
                JsonFileLoad.notifyError(JsonFileLoad.this, new RsError("error", "Error", error != null ? error.getMessage() : null));
            }

        }

        /**
         * Both constructors record the source on the outer task rather than in the runnable, so
         * run reads it back through getAssetsPath and getFile.
         */
        public LoadRunnable(String assetsPath) {
            JsonFileLoad.this.setAssetsPath(assetsPath);
        }

        public LoadRunnable(File file) {
            JsonFileLoad.this.setFile(file);
        }
    }

    @Override
    protected void doStart() {
        File file = getFile();
        if(file != null) {
            if(requireExists && !file.exists()) {
                done();
                return;
            }

            loadTask = new LoadRunnable(getFile());
        } else {
            loadTask = new LoadRunnable(getAssetsPath());
        }

        Executor executor = this.executor;
        if(executor != null) {
            executor.execute(loadTask);
        } else {
            // Both counters are raised for each spawned thread; downloadThreadCount is lowered
            // again in finishLoad when no executor is set, while readThreadCount is not lowered
            // here.
            DebugLog.readThreadCount++;
            DebugLog.downloadThreadCount++;

            try {
                (new Thread(loadTask)).start();
            } catch (OutOfMemoryError t) {
                // An OutOfMemoryError from starting a thread is rethrown as a RuntimeException
                // that carries both counters.
                throw new RuntimeException(StringsKt.trimIndent("\n    "
                        + "Looks like too many download threads"
                        + ", running=" + DebugLog.downloadThreadCount + ", total=" + DebugLog.readThreadCount
                        + "\n    caused by " + Log2.throwableToString(t) + "\n    ")
                );
            }
        }
    }

    /**
     * Runs on the thread controller; the counter is lowered even for a cancelled task, and
     * cancellation only skips done().
     */
    private void finishLoad(JSONObject json) {
        if(executor == null)
            DebugLog.downloadThreadCount--;

        if(isCancelled())
            return;

        done();
    }

    private void textReady(String text) throws JSONException {
        long t = System.currentTimeMillis();
        JSONObject json = null;
        // Empty text gives a null object: onJsonLoaded is skipped but the task still finishes
        // successfully. Any other text that is not a JSON object throws JSONException back to the
        // runnable.
        if(!Intrinsics.areEqual(text, "")) {
            json = new JSONObject(text);
        }

        // Elapsed parse time in milliseconds; for example, a start of 1000 and an end of 1012 logs
        // ms=12.
        t = System.currentTimeMillis() - t;
        if(DebugLog.networkLogEnabled)
            DebugLog.logInfo("json parsed, ms=" + t + ", path: " + this.assetsPath);

        final JSONObject result = json;
        // onJsonLoaded runs on the background thread before finish is posted, so a subclass sees
        // the object before done().
        if(json != null)
            onJsonLoaded(json);

        getThreadController().post(new RsRunnable() {
            public void run() {
                JsonFileLoad.deliverJson(JsonFileLoad.this, result);
            }
        });
    }

    protected final void onJsonAvailable(JSONObject json) {
    }

    protected void onJsonLoaded(JSONObject json) {
        throw null;
    }

    public String toString() {
        return "JsonDiskLoad, assetsPath=" + this.assetsPath;
    }

    public static final void deliverJson(JsonFileLoad _this, JSONObject json) {
        _this.finishLoad(json);
    }

    public static final void deliverText(JsonFileLoad _this, String text) throws JSONException {
        _this.textReady(text);
    }

    protected final File getFile() {
        return this.file;
    }

    protected final void setFile(File file) {
        this.file = file;
    }

    protected final String getAssetsPath() {
        return this.assetsPath;
    }

    protected final void setAssetsPath(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public static final void notifyError(JsonFileLoad _this, RsError error) {
        _this.reportError(error);
    }

    /**
     * Posting keeps errorFinish on the controller's thread, the same thread that finishLoad uses
     * for success.
     */
    private final void reportError(final RsError error) {
        this.getThreadController().post(new RsRunnable() {
            public void run() {
                JsonFileLoad.this.errorFinish(error);
            }
        });
    }

    public final void setRequireExists(boolean requireExists) {
        this.requireExists = requireExists;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
