/*
 * Holds a texture's pixel buffer and GL-facing settings, and tracks where the pixels came from so
 * they can be released the right way. Pixels come from a file path, an Android resource, a
 * caller-supplied buffer or a Bitmap. Path and resource sources go through the shared
 * BitmapManager, while buffer and Bitmap sources belong to the texture. Every setPixelBuffer call
 * refreshes the size, registers the texture with its TextureManager on first use and fires
 * onReload. dispose releases the pixels and unregisters the texture, and its work runs only once.
 */
package app.render;

import android.content.Context;
import android.graphics.Bitmap;

import app.bitmap.BitmapManager;
import app.bitmap.IntBufferPixelBuffer;
import app.bitmap.PixelBuffer;
import app.core.DebugLog;
import app.events.Signal;

import rs.lib.gl.TextureUtil;
import rs.lib.mp.event.Event;

public class BaseTexture {
    private final TextureManager textureManager;
    public static final Companion Companion = new Companion(null);
    private String name;
    private Context  context;
    private int resourceId;
    private String path;
    private int width;
    private int height;
    private int glTextureName;
    /**
     * Who frees this depends on the source fields. With no path, context or resource, it is
     * released here; otherwise BitmapManager is told to release its entry.
     */
    private PixelBuffer myPixelBuffer;
    private boolean myMipMapGenerated;
    private int pixelFormat;
    private boolean repeatMode;
    private int filtering;
    private int memoryPolicy;
    private int dpiId;
    /**
     * Fired with a null event after every pixel buffer change, so listeners learn that size and
     * pixels may have changed.
     */
    private Signal<Event> onReload;
    private boolean isAssetsPath;
    private boolean myIsRegistered;
    private boolean isDisposed;
    private int originalHeight;
    /**
     * Minimum height to report. When it is taller than the pixels, height is raised to it and
     * originalHeight keeps the real pixel height. It stays -1 unless set, and -1 never raises
     * anything.
     */
    private int extraHeight;
    private float hackScale;
    private int sampleSize;
    /**
     * Builds the task that loads the pixels. Only the path and resource constructors set it here,
     * and dispose clears it.
     */
    private AsyncTask2.TaskFactory loadTaskBuilder;

    public static final int MEMORY_POLICY_DEFAULT = 0;
    public static final int MEMORY_POLICY_KEEP = 1;
    public static final int MEMORY_POLICY_FREE = 2;

    /**
     * -1 marks an unknown size, no GL texture and no resource until pixels arrive.
     */
    public BaseTexture(TextureManager textureManager_) {
        textureManager = textureManager_;
        onReload = new Signal<>();
        this.glTextureName = -1;
        this.dpiId = -1;
        this.hackScale = 1.0F;
        this.sampleSize = 1;
        this.originalHeight = -1;
        this.extraHeight = -1;
        this.resourceId = -1;
        this.width = -1;
        this.height = -1;
        this.pixelFormat = 0x1908;
    }

    /**
     * Adopts the bitmap only if BitmapManager already holds it for this path, requesting it first
     * so that the releaseByPath in releasePixelBuffer has a matching request. Otherwise width and
     * height stay -1, the texture stays unregistered, and loading is left to a task from
     * loadTaskBuilder.
     */
    public BaseTexture(TextureManager textureManager_, String path, boolean assets) {
        this(textureManager_);
        this.path = path;
        this.isAssetsPath = assets;
        PixelBuffer pb = BitmapManager.getInstance().getBitmapByPath(path, assets);
        if (pb != null) {
            BitmapManager.getInstance().requestBitmapByPath(path, assets);
            setPixelBuffer(pb);
        }
        this.loadTaskBuilder = new SimpleTextureLoadTask.Factory(this);
    }

    public BaseTexture(TextureManager textureManager_, Context context_, int resId, int extraHeight) {
        this(textureManager_);
        this.context = context_;
        this.resourceId = resId;
        // Set before setPixelBuffer runs, so the extra height already applies to the first size
        // calculation.
        this.extraHeight = extraHeight;
        PixelBuffer pb = BitmapManager.getInstance().getBitmapByResource(context_, resId);
        if (pb != null) {
            BitmapManager.getInstance().requestBitmapByResource(context_, resId);
            setPixelBuffer(pb);
        }
        this.loadTaskBuilder = new SimpleTextureLoadTask.Factory(this);
    }

    /**
     * No source is recorded, so releasePixelBuffer frees this buffer itself, and no load task
     * factory is set.
     */
    public BaseTexture(TextureManager textureManager_, PixelBuffer pb) {
        this(textureManager_);
        this.path = (String)null;
        setPixelBuffer(pb);
    }

    public BaseTexture(TextureManager textureManager_, Bitmap bitmap_) {
        this(textureManager_);
        selectBitmap(bitmap_);
    }

    public final TextureManager getTextureManager() {
        return this.textureManager;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String value) {
        this.name = value;
    }

    public final String getPath() {
        return this.path;
    }

    public final int getWidth() {
        return this.width;
    }

    protected final void setWidth(int value) {
        this.width = value;
    }

    public final int getHeight() {
        return this.height;
    }

    protected final void setHeight(int value) {
        this.height = value;
    }

    public final int getGlTextureName() {
        return this.glTextureName;
    }

    public final void setGlTextureName(int value) {
        this.glTextureName = value;
    }

    public final PixelBuffer getPixelBuffer() {
        return this.myPixelBuffer;
    }

    public final boolean getMyMipMapGenerated() {
        return this.myMipMapGenerated;
    }

    public final void setMyMipMapGenerated(boolean value) {
        this.myMipMapGenerated = value;
    }

    public final int getPixelFormat() {
        return this.pixelFormat;
    }

    public final boolean getRepeatMode() {
        return this.repeatMode;
    }

    public final void setRepeatMode(boolean value) {
        if (this.repeatMode != value) {
            this.repeatMode = value;
        }

    }

    public final int getFiltering() {
        return this.filtering;
    }

    public final void setFiltering(int value) {
        this.filtering = value;
    }

    public final int getMemoryPolicy() {
        return this.memoryPolicy;
    }

    public final void setMemoryPolicy(int value) {
        this.memoryPolicy = value;
    }

    public final int getDpiId() {
        return this.dpiId;
    }

    public final void setDpiId(int value) {
        this.dpiId = value;
    }

    public final Signal<Event> getOnReload() {
        return this.onReload;
    }

    public final void setOnReload(Signal<Event> value) {
        this.onReload = value;
    }

    public final boolean isAssetsPath() {
        return this.isAssetsPath;
    }

    protected final boolean getMyIsRegistered() {
        return this.myIsRegistered;
    }

    protected final void setMyIsRegistered(boolean value) {
        this.myIsRegistered = value;
    }

    public final boolean isDisposed() {
        return this.isDisposed;
    }

    public final int getOriginalHeight() {
        return this.originalHeight;
    }

    public final void setOriginalHeight(int value) {
        this.originalHeight = value;
    }

    public final int getExtraHeight() {
        return this.extraHeight;
    }

    public final void setExtraHeight(int value) {
        this.extraHeight = value;
    }

    public final int getResourceId() {
        return this.resourceId;
    }

    public final Context getContext() {
        return this.context;
    }

    public final float getHackScale() {
        return this.hackScale;
    }

    public final void setHackScale(float value) {
        this.hackScale = value;
    }

    public final int getSampleSize() {
        return this.sampleSize;
    }

    public final void setSampleSize(int value) {
        this.sampleSize = value;
    }

    public final AsyncTask2.TaskFactory getLoadTaskBuilder() {
        return this.loadTaskBuilder;
    }

    public final void setLoadTaskBuilder(AsyncTask2.TaskFactory value) {
        this.loadTaskBuilder = value;
    }

    /**
     * Clears path, context and resource before setting the buffer so the new buffer counts as
     * owned by this texture. The current name is passed as the buffer's label.
     */
    public final void selectBitmap(Bitmap bitmap) {
        IntBufferPixelBuffer pb = TextureUtil.createPixelBuffer(bitmap, this.name);
        this.path = (String)null;
        this.context = (Context)null;
        this.resourceId = -1;
        this.setPixelBuffer((PixelBuffer)pb);
    }

    public final void dispose() {
        // A second call only logs, so the steps below run at most once.
        if (this.isDisposed) {
            DebugLog.logSevere("texture is already disposed, skipped, path=" + this.path);
        } else {
            // Subclass cleanup runs first, while the pixels and registration are still in place.
            this.doDispose();
            this.isDisposed = true;
            this.releasePixelBuffer();
            this.textureManager.unregisterTexture(this);
            this.loadTaskBuilder = (AsyncTask2.TaskFactory)null;
        }
    }

    protected void doDispose() {
    }

    public final void releasePixelBuffer() {
        // No recorded source means the buffer belongs to this texture, so it is released directly
        // with the name as its label.
        if (this.path == null && this.context == null && this.resourceId == -1) {
            if (this.myPixelBuffer == null) {
                return;
            }

            this.myPixelBuffer.release(this.name);
            this.myPixelBuffer = (PixelBuffer)null;
        } else if (this.myPixelBuffer != null) {
            // A shared buffer is only dropped here, and BitmapManager is told to release its
            // entry: by path if one is set, otherwise by resource.
            this.myPixelBuffer = (PixelBuffer)null;
            if (this.path != null) {
                BitmapManager.getInstance().releaseByPath(this.path, this.isAssetsPath);
            } else {
                if (this.context == null || this.resourceId == -1) {
                    // Reached when path is null and exactly one of context and resource id is set,
                    // a mix this method cannot release.
                    throw new IllegalStateException("Unexpected input, myPath=" + this.path + ", myResourceId=" + this.resourceId);
                }

                BitmapManager.getInstance().releaseByResource(this.context, this.resourceId);
            }
        }

    }

    public final void setPixelFormat(int value) {
        if (this.pixelFormat == value) {
            return;
        }

        this.pixelFormat = value;
    }

    public final void invalidateMipMapsGenerated() {
        this.myMipMapGenerated = false;
    }

    /**
     * Marks the new buffer as owned by this texture, so releasePixelBuffer later frees it directly
     * rather than through BitmapManager.
     */
    public final void setPixelBufferAndResetPath(PixelBuffer pixels) {
        this.path = (String)null;
        this.context = (Context)null;
        this.resourceId = -1;
        this.setPixelBuffer(pixels);
    }

    public final void setPixelBuffer(PixelBuffer pixels, String path, boolean isAssets) {
        // A null path is rejected with IllegalStateException; the recorded path later routes the
        // release through releaseByPath.
        if (path == null) {
            throw new IllegalStateException("path is null".toString());
        } else {
            this.path = path;
            this.isAssetsPath = isAssets;
            this.context = (Context)null;
            this.resourceId = -1;
            this.setPixelBuffer(pixels);
        }
    }

    public final void setPixelBuffer(PixelBuffer pixels) {
        this.myPixelBuffer = pixels;

        // Pixels must be non-null, and their size replaces any earlier size. For example, a
        // 256x256 buffer with extraHeight 300 gives height 300 and originalHeight 256, while
        // extraHeight -1 leaves height at 256.
        this.width = pixels.getWidth();
        this.height = pixels.getHeight();
        if (this.extraHeight > this.height) {
            this.originalHeight = this.height;
            this.height = this.extraHeight;
        }

        // Registration happens once, on the first buffer rather than at construction. Textures
        // still waiting for a load task stay unknown to the manager until then.
        if (!this.myIsRegistered) {
            this.textureManager.registerTexture2(this);
            this.myIsRegistered = true;
        }

        this.onReload.dispatch((Event)null);
    }

    /**
     * Empty holder with no members; its single instance sits in the static Companion field.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
