/*
 * Loads the pixel data of a BaseTexture on the GL thread, from either a path (asset or not) or a
 * context resource id. doStart first keeps a pixel buffer the texture already has, then asks
 * BitmapManager for a cached bitmap, and only if none is found starts a BitmapRequestLoadTask
 * whose finish signal goes to finishListener. applyBitmap calls BitmapManager's request method for
 * the same source before it stores the buffer on the texture. The bitmapTask field and the
 * listener are shared by start, finish and cancel, and doCancel detaches both.
 */
package app.render;

import android.content.Context;

import app.bitmap.BitmapManager;
import app.bitmap.BitmapRequestLoadTask;
import app.bitmap.PixelBuffer;
import app.core.DebugLog;
import rs.lib.core.ErrorLogger;
import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.TaskEvent;

public class SimpleTextureLoadTask extends AsyncTask2 {
    /**
     * The renderer whose name is passed to BitmapRequestLoadTask; the BaseTexture constructor
     * takes it from the texture's manager.
     */
    private FrameRenderer frameRenderer;
    /**
     * The bitmap load in progress; it is set when a load starts and cleared by finishListener or
     * doCancel.
     */
    private BitmapRequestLoadTask bitmapTask;

    /**
     * Used by Factory to wrap an existing texture; the task is named by its path, which is null
     * for resource textures.
     */
    public SimpleTextureLoadTask(BaseTexture baseTexture) {
        super(baseTexture);
        setName(baseTexture.getPath());
        frameRenderer = baseTexture.getTextureManager().getRenderer();
    }

    public SimpleTextureLoadTask(FrameRenderer frameRenderer, String path) {
        this(frameRenderer, path, true);
    }

    /**
     * The texture is created through the renderer before the thread check, so a call off the GL
     * thread throws only after creation.
     */
    public SimpleTextureLoadTask(FrameRenderer frameRenderer, String path, boolean fromAssets) {
        super (frameRenderer.createTexture(path, fromAssets));
        setName(path);
        this.frameRenderer = frameRenderer;

        if (!getThreadController().isGlThread()) throw new RuntimeException("main thread, path=" + path);
    }

    /**
     * The task name is the id with a prefix, so id 42 gives "resource:42".
     */
    public SimpleTextureLoadTask(FrameRenderer frameRenderer, Context context, int resourceId, int theme) {
        super (frameRenderer.createTexture(context, resourceId, theme));
        setName("resource:" + resourceId);
        this.frameRenderer = frameRenderer;

        if (!getThreadController().isGlThread()) throw new RuntimeException("main thread, resourceId=" + resourceId);
    }

    @Override
    protected void doStart() {
        // Starting is rejected off the GL thread, as in the constructors.
        if (!getThreadController().isGlThread()) throw new RuntimeException("main thread, expecting GL thread");

        if (DebugLog.touchLogEnabled) DebugLog.logInfo("SimpleTextureLoadTask.doStart(), path=" + myBaseTexture.getPath() + ", resourceId=" + myBaseTexture.getResourceId());

        // A texture that already has a buffer finishes at once, without calling BitmapManager.
        if (myBaseTexture.getPixelBuffer() != null) {
            // has pixel buffer already
            done();
            return;
        }

        String path = myBaseTexture.getPath();
		boolean assetPath = myBaseTexture.isAssetsPath();
        Context resourceContext = myBaseTexture.getContext();
        int resourceId = myBaseTexture.getResourceId();
        // A path wins over a resource; the resource branch needs both a context and an id other
        // than -1, or it throws IllegalStateException.
        if (path != null) {
            // On a cache hit the buffer is applied at once and no bitmap load is started.
            PixelBuffer pixelBuffer = BitmapManager.getInstance().getBitmapByPath(path, assetPath);
            if (pixelBuffer != null) {
                applyBitmap(pixelBuffer);
                done();
                return;
            }
            bitmapTask = new BitmapRequestLoadTask(path, assetPath, frameRenderer.name);
        }
        else if (resourceContext != null && resourceId != -1) {
            PixelBuffer pixelBuffer = BitmapManager.getInstance().getBitmapByResource(resourceContext, resourceId);
            if (pixelBuffer != null) {
                applyBitmap(pixelBuffer);
                done();
                return;
            }
            bitmapTask = new BitmapRequestLoadTask(resourceContext, resourceId, frameRenderer.name);
        }
        else throw new IllegalStateException("Unexpected input, path=" + path + ", resourceId=" + resourceId);

        // The listener is added before start, so a finish sent during start is not missed.
        bitmapTask.onFinishSignal.add(finishListener);
        bitmapTask.start();
    }

    /**
     * Handles the end of the bitmap load. It clears bitmapTask and detaches itself, then, in
     * order: error if the renderer is gone or disposed, cancel if the load was cancelled, pass on
     * a load error, error on a null bitmap, otherwise apply or discard the bitmap.
     */
    private final Listener finishListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            bitmapTask = null;
            // Cancellation is only logged here; handling continues below.
            if (isCancelled()) {
                DebugLog.logSevere("onBitmapLoadFinish, this task cancelled");
            }
            TaskEvent event = (TaskEvent)e;
            BitmapRequestLoadTask task = (BitmapRequestLoadTask)event.getTask();
            task.onFinishSignal.remove(this);

            // The renderer is read again from the texture's manager. A null or disposed renderer
            // sends the task name and state flags to ErrorLogger and ends in errorFinish.
            FrameRenderer renderer = myBaseTexture.getTextureManager().getRenderer();
            if (renderer == null) {
                ErrorLogger.setValue("key", "name=" + getName());
                ErrorLogger.setFlag("myIsCancelled", isCancelled());
                ErrorLogger.setFlag("myIsDisposed", isDisposed());
                ErrorLogger.logException(new IllegalStateException("PixiRenderer is null, skipped"));
                errorFinish(new RsError("error", "renderer is null"));
                return;
            }

            if (renderer.isDisposed()) {
                ErrorLogger.setValue("key", "name=" + getName());
                ErrorLogger.setFlag("myIsCancelled", isCancelled());
                ErrorLogger.setFlag("myIsDisposed", isDisposed());
                ErrorLogger.logException(new IllegalStateException("PixiRenderer is already disposed, skipped"));
                errorFinish(new RsError("error", "renderer is null"));
                return;
            }

            if (task.isCancelled()) {
                cancel();
                return;
            }
            if (task.getError() != null) {
                errorFinish(task.getError());
                return;
            }

            PixelBuffer pixelBuffer = task.getBitmap();
            if (pixelBuffer == null) {
                String error = "SimpleTextureLoadTask.onBitmapLoadFinish(), task.getBitmap() is null, path=" + myBaseTexture.getPath() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled() + ", finished=" + task.isFinished();
                DebugLog.logSevere(error);
                task.releaseBitmap();
                errorFinish(new RsError("error", error));
                return;
            }

            // If the texture was disposed or got a buffer in the meantime, the loaded bitmap is
            // released and the task still finishes without error.
            if (myBaseTexture.isDisposed() || myBaseTexture.getPixelBuffer() != null) {
                task.releaseBitmap();
                done();
                return;
            }

            if (getThreadController() == null) {
                ErrorLogger.setValue("name", getName());
                ErrorLogger.setValue("label", getLabel());
                throw new IllegalStateException("glThreadController is null");
            }


            // applyBitmap runs before releaseBitmap, so BitmapManager's request for this source is
            // made before the load task releases its bitmap.
            applyBitmap(pixelBuffer);
            task.releaseBitmap();
            done();
        }
    };

    /**
     * Picks path or resource by the same rule as doStart (a non-null path wins), calls the
     * matching BitmapManager request, then stores the buffer on the texture.
     */
    private void applyBitmap(PixelBuffer pixelBuffer) {
        if (myBaseTexture.getPath() != null) BitmapManager.getInstance().requestBitmapByPath(myBaseTexture.getPath(), myBaseTexture.isAssetsPath());
        else BitmapManager.getInstance().requestBitmapByResource(myBaseTexture.getContext(), myBaseTexture.getResourceId());
        myBaseTexture.setPixelBuffer(pixelBuffer);
    }

    @Override
    protected void doCancel() {
        // The listener is removed before cancel, so finishListener is not invoked for this
        // cancellation.
        if (bitmapTask != null) {
            bitmapTask.onFinishSignal.remove(finishListener);
            bitmapTask.cancel();
            bitmapTask = null;
        }
    }

    /**
     * Nothing to clean up: bitmapTask is already null here, cleared by finishListener or doCancel
     * or never set on a cache hit.
     */
    @Override
    protected void doFinish(TaskEvent event) {
    }

    /**
     * Keeps the texture so that each create() call builds a new SimpleTextureLoadTask through the
     * BaseTexture constructor.
     */
    public static class Factory extends AsyncTask2.TaskFactory {
        private final BaseTexture baseTexture;

        public Factory(BaseTexture baseTexture) {
            super();
            this.baseTexture = baseTexture;
        }

        @Override
        public AsyncTask2 create() {
            return new SimpleTextureLoadTask(baseTexture);
        }

    }
}
