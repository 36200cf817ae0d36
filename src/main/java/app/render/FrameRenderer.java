/*
 * Drives GL drawing of a stage on the GL thread. Surface callbacks create the event loop and the
 * stage, then rebuild the sprite renderer and projection, and reset textures when a new context
 * arrives. Each frame runs queued tasks, draws the stage, paces itself to a target frame rate and
 * counts frames per second. A timer restarted while animating marks the frame dirty, and a dirty
 * frame only dispatches drawEvents. Textures go through a TextureManager, custom renderables are
 * tracked by hash code, and dispose tears down the stage, sprite renderer, textures and loop in
 * that order.
 */
package app.render;

import android.content.Context;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.audio.AudioSession;
import app.audio.SoundManager;
import app.eventloop.EventLoop;
import rs.lib.gl.GLThread;
import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.display.MatrixUtils;
import rs.lib.mp.display.MotionSupport;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;

public abstract class FrameRenderer extends MotionSupport implements android.opengl.GLSurfaceView.Renderer {

    /**
     * Compile-time switch for the debug sound in onDrawFrame; while it is false that block never
     * runs.
     */
    private final static Boolean DEBUG = false;
    private rs.lib.mp.time.Timer frameTimer;
    public rs.lib.mp.display.Stage stage;
    private int viewWidth;
    private int viewHeight;
    private SpriteRenderer renderPass;
    private boolean suspended;
    private TextureManager textureManager;
    private int targetFps;
    private long frameIntervalMs;

    /**
     * Each tick marks the frame dirty; onDrawFrame then skips drawing until setAnimating(false)
     * clears the flag.
     */
    private Listener timerListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            frameDirty = true;
        }
    };

    /**
     * The texture manager and timer exist before any surface does. setFrameRate(50) sets a 20 ms
     * frame interval.
     */
    public FrameRenderer(String name) {
        this.name = name;
        this.textureManager = new TextureManager(this);
        this.frameTimer = new rs.lib.mp.time.Timer(2000, 1);
        this.frameTimer.getTickEvent().add2(this.timerListener);
        setFrameRate(50);
    }

    /**
     * Built lazily for callers that ask before onSurfaceChanged; onSurfaceChanged replaces it for
     * each new context.
     */
    private SpriteRenderer getRenderPass() {
        if (this.renderPass == null) {
            this.renderPass = new SpriteRenderer(this);
        }
        return this.renderPass;
    }

    public boolean addTexture(BaseTexture baseTexture, int filtering) {
        return textureManager.bindTexture(baseTexture, filtering);
    }

    /**
     * Identity is the hash code, so two renderables with equal hash codes count as one.
     */
    public boolean isRegistered(CustomRenderable customRenderable) {
        return this.registeredIds.contains(customRenderable.hashCode());
    }

    protected abstract EventLoop createGlThread();

    public BaseTexture createTexture() {
        return textureManager.createTexture();
    }

    /**
     * The timer listener is detached first so no later tick sets frameDirty. Afterwards
     * textureManager is null, so the createTexture overloads that check it throw.
     */
    public void dispose() {
        disposed = true;
        frameTimer.getTickEvent().remove2(timerListener);
        frameTimer = null;
        if (this.stage != null) {
            this.stage.dispose();
            this.stage = null;
            this.root = null;
        }
        if (this.renderPass != null) {
            this.renderPass.release();
            this.renderPass = null;
        }

        textureManager.dispose();
        textureManager = null;

        if (glThread != null) {
            glThread.dispose();
            glThread = null;
        }
    }


    public void resume() {
        suspended = false;
    }

    public double getTextureMemory() {
        return textureManager.usedMegabytes;
    }

    public int getDrawCount() {
        return getRenderPass().getLastDrawCount();
    }

    /**
     * View height in pixels.
     */
    public int getHeight() {
        return viewHeight;
    }

    public int getFps() {
        return fps;
    }

    public TextureManager getTextureManager() {
        return this.textureManager;
    }

    public EventLoop getGlThread() {
        return glThread;
    }

    public int getQuadCount() {
        return getRenderPass().getLastFrameQuadCount();
    }

    /**
     * View width in pixels.
     */
    public int getWidth() {
        return viewWidth;
    }

    /**
     * Registrations are dropped together with the textures, so isRegistered returns false until
     * register runs doInit again.
     */
    public void clearTextures() {
        textureManager.invalidateTextures();
        this.registeredIds.clear();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long t1 = System.currentTimeMillis();
        if (glThread.isDisposed()) return;


        // While animating and not yet dirty, an idle timer is restarted so that its next tick can
        // mark the frame dirty.
        if (animating) {
            if (!frameDirty && !frameTimer.isRunning()) {
                frameTimer.reset();
                frameTimer.start();
            }
        }

        boolean running = frameTimer.isRunning();
        // A dirty frame draws nothing and runs no tasks; it only notifies drawEvents listeners.
        if (frameDirty) {
            if (DEBUG && Debug2.isEnabled) {
                long time = System.currentTimeMillis();
                // Plays the debug sound at most once per second.
                if (lastSoundTime == -1 || time - lastSoundTime > 1000) {
                    lastSoundTime = time;
                    if (soundPlayer == null) {
                        soundPlayer = new SoundManager(this.soundManager);
                    }
                    soundManager.setVolume(0.5f);
                    soundPlayer.play("yolib/horse_snort-03");
                }
            }
            drawEvents.dispatch(null);
            return;
        }

        // Only the tasks present at this point are run and then removed, so tasks queued while
        // they run wait for the next frame.
        int l = tasks.size();
        if (l != 0) {
            for (int i = 0; i < l; i++) {
                Runnable runnable = tasks.get(i);
                runnable.run();
            }
            tasks.subList(0, l).clear();

        }

        renderStage(stage);


        l = deferredTasks.size();
        if (l != 0) {
            for (int i = 0; i < l; i++) {
                Runnable runnable = deferredTasks.get(i);
                // A null entry is logged and skipped instead of stopping the remaining tasks.
                if (runnable == null) {
                    ErrorLogger.recordException(new IllegalStateException("runnable is null, skipped"));
                    continue;
                }
                runnable.run();
            }
            deferredTasks.subList(0, l).clear();
        }

        frameEvents.dispatch(null);
        // getEvents listeners are notified only while isActive is true.
        if (isActive()) {
            getEvents().dispatch(null);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The first size after onSurfaceCreated belongs to a new GL context. Old texture names and
        // the sprite renderer are dropped and rebuilt before listeners hear "created".
        if (needsInit) {
            needsInit = false;
            this.clearTextures();

            if (this.renderPass != null) {
                this.renderPass.release();
            }
            this.renderPass = new SpriteRenderer(this);
            resize(width, height);
            surfaceEvents.dispatch(new Event("created"));
            stage.setSize(width, height);
            // Listeners get onContextRestored only when the stage outlived an earlier context, and
            // only after the textures were reset above.
            if (contextLost) {
                contextLost = false;
                onContextRestored.dispatch(null);
            }
            return;
        }
        // Later size changes only update the projection and the stage size.
        resize(width, height);
        stage.setSize(width, height);

    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new event loop is made for each created surface. An existing stage means the previous
        // context was lost, so the stage is kept and contextLost is set.
        glThread = createGlThread();
        glThread.setRenderer(this);
        if (stage == null) {
            stage = new ThreadStage(this);
            root = stage;
        } else {
            contextLost = true;
        }
        needsInit = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void removeInvalidTextures() {
        ArrayList<BaseTexture> deletedTextures = textureManager.getTexturesToReload();
        int l = deletedTextures.size();
        for (int i = 0; i < l; i++) {
            BaseTexture baseTexture = deletedTextures.get(i);
            // Textures in this list must not have a GL name yet; one that has a name raises an
            // exception.
            if (baseTexture.getGlTextureName() != -1) {
                throw new RuntimeException("baseTexture.glTextureName != -1");
            }
            // On success, i and l step back by one, so the same index is read again, as suits a
            // list that shrinks by the bound entry.
            if (addTexture(baseTexture, baseTexture.getFiltering())) {
                l--;
                i--;
            }
        }
    }

    public void suspend() {
        this.suspended = true;
    }

    public BaseTexture createTexture(String name, boolean isBasis) {
        if (textureManager == null) {
            throw new RuntimeException("PixiRenderer.myTextureManager is null, myIsDisposed=" + disposed);
        }
        return textureManager.createTextureFromFile(name, isBasis);
    }


    @Override
    public boolean isActive() {
        // Active only when the loop runs on a GLThread whose render mode is 0; any other thread
        // type counts as inactive.
        Thread t = getGlThread().getThread();
        if (t instanceof GLThread) {
            return ((GLThread) t).getRenderMode() == 0;
        }
        return false;
    }

    public void unregister(CustomRenderable customRenderable) {
        this.registeredIds.removeElement(customRenderable.hashCode());
    }

    public BaseTexture createTexture(Context context, int resourceId, int filtering) {
        if (textureManager == null) {
            throw new RuntimeException("PixiRenderer.myTextureManager is null, myIsDisposed=" + disposed);
        }
        return textureManager.createTextureFromResource(context, resourceId, filtering);
    }

    public void resize(int viewWidth, int viewHeight) {
        if (this.viewWidth != viewWidth || this.viewHeight != viewHeight) {
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            // orthographic projection from pixels to clip space, y pointing down
            projectionMatrix[0] = 2f / viewWidth;
            // For an 800x600 view, x 0 maps to -1 and x 800 maps to 1, while the negative y scale
            // with the +1 offset maps y 0 to 1 and y 600 to -1.
            projectionMatrix[5] = -2f / viewHeight;
            projectionMatrix[12] = -1f;
            projectionMatrix[13] = 1f;
        }
    }

    public void renderStage(Stage stage) {
        // Textures queued for deletion are freed first, and world transforms are updated before
        // drawing reads them.
        textureManager.deleteTextures();
        stage.updateTransform();
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
        getRenderPass().render(stage, projectionMatrix);
        long time = System.currentTimeMillis();
        // The first frame only records its time; pacing and counting start with the second frame.
        if (lastFrameTime == 0) {
            lastFrameTime = time;
        } else if (lastFrameTime != 0) {
            long elapsed = time - lastFrameTime;
            // A clock that moved backwards counts as no time passed.
            if (elapsed < 0) {
                elapsed = 0;
            }
            // A frame that finishes early sleeps out the rest of the interval. At 50 fps, a 12 ms
            // frame sleeps 8 ms and elapsed is measured again after waking. If the sleep is
            // interrupted, elapsed keeps its earlier value.
            if (elapsed < frameIntervalMs) {
                long sleepTime = frameIntervalMs - elapsed;
                try {
                    Thread.sleep(sleepTime);
                    time = System.currentTimeMillis();
                    elapsed = time - lastFrameTime;
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                }
            }
            lastFrameTime = time;
            frameTimeAccum += elapsed;
            // Once at least a second has accumulated, fps becomes the number of frames counted in
            // it, and listeners hear only a real change. The increment below counts the current
            // frame in the new window.
            if (frameTimeAccum >= 1000) {
                boolean fpsChange = fps != frameCounter;
                fps = frameCounter;
                if (fpsChange) fpsChanged.dispatch(null);
                frameCounter = 0;
                frameTimeAccum = 0;
            }
            frameCounter++;
        }

        // Events queued on the GL loop are handled after the frame is drawn.
        glThread.processQueue();
    }

    /**
     * Draws one subtree at once and flushes, so its quads are submitted before the caller
     * continues.
     */
    public void drawBatch(rs.lib.mp.display.DisplayObject displayObject) {

        SpriteRenderer spriteRenderer = getRenderPass();
        spriteRenderer.renderNode(displayObject);
        spriteRenderer.flush();
    }

    public void register(CustomRenderable customRenderable) {
        // Duplicates are stored; unregister removes one entry per call.
        this.registeredIds.add(customRenderable.hashCode());
        customRenderable.doInit();
    }

    /**
     * Set target frame rate in frames per second.
     * This value may be used in internal frame ticking logic.
     *
     * @param value target frame rate in frames per second.
     */
    public void setFrameRate(int value) {
        if (this.targetFps == value) return;
        this.targetFps = value;
        // Truncated to whole milliseconds: 60 gives 16 ms and 50 gives 20 ms.
        this.frameIntervalMs = (long) (1000f / this.targetFps);
    }

    public void setAnimating(boolean value) {
        // Turning animation off clears a pending dirty flag and stops the timer, so the next frame
        // draws again.
        if (!value) {
            frameDirty = false;
            frameTimer.stop();
        }
        animating = value;
    }

    public void setSoundManager(AudioSession soundManager) {
        this.soundManager = soundManager;
    }

    public String name;
    private AudioSession soundManager;

    private SoundManager soundPlayer;

    public app.events.Signal surfaceEvents = new app.events.Signal<Event>();
    public app.events.Signal drawEvents = new app.events.Signal<Event>();
    public Signal frameEvents = new Signal<Event>();
    public ArrayList<Runnable> tasks = new ArrayList<Runnable>();
    public ArrayList<Runnable> deferredTasks = new ArrayList<Runnable>();
    public float[] lastTransform = null;
    public Rectangle overlay = null;
    public boolean animating = false;
    public boolean frameDirty = false;
    private boolean disposed = false;

    public boolean enabled = true;
    private float[] projectionMatrix = MatrixUtils.instance.identityMat4();
    /**
     * Hash codes of the registered custom renderables.
     */
    private Vector<Integer> registeredIds = new Vector<Integer>();
    private long lastFrameTime = 0;
    private int frameCounter = 0;
    /**
     * Milliseconds summed toward the one-second fps window.
     */
    private int frameTimeAccum = 0;
    private int fps = 0;
    private EventLoop glThread;
    /**
     * Set by onSurfaceCreated and cleared by the first onSurfaceChanged after it.
     */
    private boolean needsInit = true;
    private long lastSoundTime = -1;

    public EventLoop getThreadController() {
        return glThread;
    }

    /**
     * The stage of this renderer, the root of the drawn tree.
     */
    public Stage getRoot() {
        return stage;
    }

    /**
     * True while a subtree is drawn into an off-screen texture, between beginRender and endRender.
     */
    public boolean isOffscreen() {
        return offscreen;
    }

    /**
     * Off screen the texture's own alpha must stay right, so alpha gets its own blend factors.
     */
    public boolean useSeparateAlphaBlend() {
        return offscreen;
    }

    public void beginRender() {
        offscreen = true;
    }

    public void renderContainer(rs.lib.mp.display.DisplayObjectContainer container) {
        // Draws immediately, whether or not beginRender was called.
        drawBatch(container);
    }

    public void endRender() {
        offscreen = false;
    }

    /**
     * Called by the sprite renderer once a frame's quads are all drawn.
     */
    public void finishFrame() {
        onFrame.dispatch(null);
    }

    /**
     * These names share the signal objects above, so listeners added under any of the names
     * receive the same dispatches.
     */
    public app.events.Signal pauseSignal = drawEvents;
    public app.events.Signal surfaceCreatedSignal = surfaceEvents;
    public app.events.Signal onFrame = new app.events.Signal<Event>();
    public boolean remoteLog = false;
    private boolean offscreen = false;

    /**
     * The stage, under the name the host reads.
     */
    public Stage root;
    public app.events.Signal signal = surfaceEvents;
    /**
     * Dispatched when the surface comes back with a new GL context while the stage was kept, once
     * the textures are queued for reloading; parts that upload their own data do it again here.
     */
    public final Signal<Event> onContextRestored = new Signal<Event>();
    /**
     * Dispatched when the frames counted over the last second change.
     */
    public final Signal<Event> fpsChanged = new Signal<Event>();
    private boolean contextLost = false;

    /**
     * The stage's font manager: text fields pack their glyphs through it.
     */
    public app.text.layout.FontManager getFontManager() {
        // Casts the stage's signal holder, so a holder of another type throws ClassCastException.
        return (app.text.layout.FontManager) stage.getSignalHolder();
    }

    public rs.lib.gl.control.UiManager getUiManager() {
        return (rs.lib.gl.control.UiManager) stage.getComponentHost();
    }

    public rs.lib.mp.s.host.ComponentHost getComponentHost() {
        return stage.getComponentHost();
    }

    public rs.lib.mp.s.host.ComponentHost getHost() {
        return stage.getComponentHost();
    }

    public rs.lib.mp.s.host.ComponentHost getUiHost() {
        return stage.getComponentHost();
    }

    public void setBackgroundColor(int rgb) {
        stage.setBackgroundColor(rgb);
    }

    /**
     * Asks for a frame to be drawn; renderers that draw continuously need nothing.
     */
    public void requestRender() {
    }

    /**
     * Before the first frame there is nothing on screen to fade from.
     */
    public boolean isInstantFadeInRequired() {
        return lastFrameTime == 0;
    }

    /**
     * Stops the frame pacing: the next frame is drawn in full.
     */
    public void stop() {
        setAnimating(false);
    }

    public boolean isEmulation() {
        return app.util.DeviceUtils.isEmulator();
    }

    /**
     * Tasks run on the GL thread before the next frame is drawn.
     */
    public final ArrayList<Runnable> frameTasks = tasks;

    /**
     * True suspends and false resumes; only the suspended flag changes.
     */
    public void setPaused(boolean value) {
        if (value) {
            suspend();
        } else {
            resume();
        }
    }
}
