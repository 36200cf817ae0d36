/*
 * Builds a load task for a file path, an asset path or an Android resource, decodes it on a shared
 * worker thread, and hands the result back through the task's thread controller. On success
 * pixelBuffer is set before the manager hears of the finish, and done() comes last; a cancelled
 * task releases any decoded buffer and reports nothing.
 */
package app.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.core.RsError;
import rs.lib.gl.TextureUtil;
import rs.lib.mp.task.Task2;

/**
 * Decodes one image (an asset, a file or a resource) into a pixel buffer on a worker thread, and
 * reports its start and finish to BitmapManager, which keeps the buffer for the requesters.
 */
public class BitmapLoadTask extends Task2 {
    /**
     * One thread for all tasks, so decodes run one after another in the order they are queued.
     */
    private static final ExecutorService decoder = Executors.newSingleThreadExecutor();

    private final String path;
    private final boolean fromAssets;
    private final Context context;
    private final int resourceId;
    private PixelBuffer pixelBuffer;

    public BitmapLoadTask(String path, boolean fromAssets) {
        this.path = path;
        this.fromAssets = fromAssets;
        this.context = null;
        // -1 marks a path task; getKey and decode look at path, not at this value.
        this.resourceId = -1;
        setName("BitmapLoadTask, path=" + path);
    }

    public BitmapLoadTask(Context context, int resourceId) {
        this.path = null;
        this.fromAssets = false;
        this.context = context;
        this.resourceId = resourceId;
        setName("BitmapLoadTask, resourceId=" + resourceId);
    }

    public String getKey() {
        // The key comes from a different BitmapManager function depending on which constructor
        // built the task.
        return path != null ? BitmapManager.cacheKey(path, fromAssets) : BitmapManager.resourceKey(resourceId);
    }

    public String getPath() {
        return path;
    }

    public PixelBuffer getPixelBuffer() {
        return pixelBuffer;
    }

    @Override
    protected void doStart() {
        // The manager hears of the start before decoding is queued; the key is read here, on the
        // starting thread, for the worker to use.
        BitmapManager.getInstance().onLoadTaskStart(this);
        String key = getKey();
        decoder.execute(() -> {
            PixelBuffer buffer = null;
            RsError error = null;
            try {
                // BitmapFactory gives null for data it can't decode, which becomes an error; a
                // failing read arrives as IOException instead.
                Bitmap bitmap = decode();
                if (bitmap == null) {
                    error = new RsError("error", "Can't decode bitmap, key=" + key);
                } else {
                    buffer = TextureUtil.createPixelBuffer(bitmap, key);
                    // The Bitmap is recycled once createPixelBuffer has returned; only the buffer
                    // is kept.
                    bitmap.recycle();
                }
            } catch (IOException e) {
                error = new RsError("error", "Can't read bitmap, key=" + key + ", " + e.getMessage());
            }
            // Effectively final copies, so the lambda below can capture them.
            PixelBuffer result = buffer;
            RsError resultError = error;
            getThreadController().postDeferred(() -> {
                onDecoded(result, resultError);
                return null;
            });
        });
    }

    private Bitmap decode() throws IOException {
        if (path == null) {
            return BitmapFactory.decodeResource(context.getResources(), resourceId);
        }
        // Asset paths open through the manager's context, since a path task holds none;
        // try-with-resources closes the stream after decoding or on an exception.
        try (InputStream in = fromAssets ? BitmapManager.getInstance().getContext().getAssets().open(path) : new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * A buffer decoded after a cancel has no taker and is released at once.
     */
    private void onDecoded(PixelBuffer buffer, RsError error) {
        if (isCancelled()) {
            if (buffer != null) buffer.release(getKey());
            return;
        }
        if (error != null) {
            // On error pixelBuffer stays null, and the manager is told only after errorFinish.
            errorFinish(error);
            BitmapManager.getInstance().onLoadTaskFinish(this);
            return;
        }
        // The manager takes the buffer before the requesters hear of it.
        pixelBuffer = buffer;
        BitmapManager.getInstance().onLoadTaskFinish(this);
        done();
    }
}
