/*
 * Loads a binary file on a background ThreadTask and turns its bytes into a FlatBuffers table
 * through a caller-supplied Parser. The first constructor reads from an asset or file path, and
 * the second reads from an Android raw resource. doStart builds and starts the thread task. Its
 * finish callback then either ends this task with the recorded error, or stores the parsed table
 * in result and calls done, so getResult has a value only after a successful finish.
 */
package rs.lib.gl.atlas.fb;

import android.content.Context;
import android.os.Bundle;

import com.google.flatbuffers.Table;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import app.core.SystemContext;
import app.tasks.ThreadTask;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.RsError;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public class FbObjectLoadTask<T extends Table> extends Task2 {
    private T result;
    private String path;
    /**
     * -1 means no raw resource was given, and doRun skips the resource branch while the value is
     * -1.
     */
    private int resourceId = -1;
    private Context context;
    private Parser<T> parser;
    private Bundle args;
    private ThreadTask<T> parseTask;
    private boolean fromAssets;

    /**
     * Converts the whole file contents, wrapped in a ByteBuffer, into the root table.
     * FbAtlas.parse fits this shape.
     */
    public interface Parser<T extends Table> {
        T parse(ByteBuffer bb);
    }

    public FbObjectLoadTask(String path, boolean fromAssets, Parser<T> parser) {
        this.path = path;
        this.fromAssets = fromAssets;
        this.parser = parser;
        // Extra arguments travel in this Bundle. putFloatArg adds to it, and getArgs returns the
        // same instance.
        args = new Bundle();
        setName("FbObjectLoadTask, path=" + path);
    }

    public FbObjectLoadTask(Context context, int resourceId, Parser<T> parser) {
        this.context = context;
        this.resourceId = resourceId;
        this.parser = parser;
        args = new Bundle();
        setName("FbObjectLoadTask, resourceId=" + resourceId);
    }

    public void putFloatArg(String name, float value) {
        args.putFloat(name, value);
    }

    public Bundle getArgs() {
        return args;
    }

    @Override
    protected void doCancel() {
        // Only a running parse thread is cancelled. The finish callback then returns early, so
        // neither done nor errorFinish is called.
        if (parseTask != null && parseTask.isRunning()) parseTask.cancel();
    }

    @Override
    protected void doStart() {
        long t1 = System.currentTimeMillis();
        parseTask = new ThreadTask<T>() {
            @Override
            protected void doRun() {
                InputStream myStream = null;
                T result = null;
                try {
                    if (path != null) {
                        if (fromAssets) {
                            myStream = SystemContext.getInstance().getAssets().open(path);
                        }
                        else {
                            File file = new File(path);
                            myStream = new FileInputStream(file);
                        }
                    }
                    else if (context != null && resourceId != -1) {
                        myStream = context.getResources().openRawResource(resourceId);
                    }
                    else {
                        throw new IllegalStateException("Unexpected input, myPath=" + path + ", myResourceId=" + resourceId);
                    }
                    // The buffer is filled by reading the stream to its end.
                    byte[] blob = FileUtil.readAllBytes(myStream);
                    // The parser gets a buffer over the full byte array at position 0, which the
                    // parse methods read as the root-offset location.
                    result = parser.parse(ByteBuffer.wrap(blob));
                }
                catch(Exception e) {
                    if (Debug2.isDebug) {
                        ErrorLogger.setString("myPath", path);
                        ErrorLogger.logException(new IllegalStateException("FBObject load error"));
                    }
                    // Any failure while opening, reading or parsing, including the
                    // IllegalStateException for missing input, becomes a localized RsError whose
                    // details carry the exception message. The extra exception log is written only
                    // in debug builds.
                    myThreadError = new RsError("error", LocaleManager.getString("FBObject load error"));
                    myThreadError.setDetails(e.getMessage());
                }
                finally {
                    try {
                        // The stream is closed on every path, and a failing close is ignored so it
                        // cannot replace the load outcome.
                        if (myStream != null) myStream.close();
                    }
                    catch (IOException e1) {
                    }
                }
                // After a failure, result is still null, so the thread task carries a null result
                // along with the error.
                setResult(result);
            }
        };
        parseTask.onFinishCallback = new FinishCallback() {

            @Override
            public void onFinish(TaskEvent event) {
                if (parseTask.isCancelled()) {
                    return;
                }
                RsError error = parseTask.getError();
                if (error != null) {
                    errorFinish(error);
                }
                else {
                    // The result is copied only on success, so after an error getResult keeps
                    // returning null.
                    result = parseTask.getResult();
                    done();
                }
            }
        };
        parseTask.start();
    }

    public T getResult() {
        return result;
    }
}
