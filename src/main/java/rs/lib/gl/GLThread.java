/*
 * Runs a render loop on its own thread that, under one monitor, waits for a surface, a positive
 * size and EGL ownership, then creates the EGL surface, calls the renderer's created, changed and
 * draw callbacks and swaps buffers. Other threads act only through the public methods, which set
 * flags under the monitor and wake the loop. releaseSurface and requestExitAndWait also block
 * until the loop has acted on their flag. Queued runnables run on this thread between frames, even
 * while paused or without a surface. When the loop ends, the EGL surface and session are released
 * and ownership is dropped.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/** Render thread of a GL wallpaper engine. Owns the EGL session and
 * surface, runs queued events and drives the renderer.
 */
public class GLThread extends Thread {

    /**
     * firstRun and sizeDirty live across iterations so the renderer's created and changed
     * callbacks fire once per new EGL surface, and w and h are snapshots taken under the monitor
     * so drawing uses one consistent size without holding it.
     */
    private void guardedRun() throws InterruptedException {
        eglHelper = new EglHelper(configChooser, mContextFactory,
                surfaceFactory, glWrapper, debugFlags);
        boolean firstRun = true;
        boolean sizeDirty = true;
        GL10 gl = null;
        try {
            while (!shouldExit()) {

                boolean finished;
                // Set when the session is taken in this pass, which below forces a new EGL surface
                // and a fresh onSurfaceCreated.
                boolean makedCurrent = false;
                boolean createSurface;
                int w;
                int h;

                synchronized (lock) {
                    while (true) {
                        // Release the EGL surface once the holder's surface is gone,
                        // otherwise try to take over the EGL session.
                        if (!hasSurface) {
                            // surfaceReleased makes this run once per loss of the surface, and the
                            // notifyAll wakes releaseSurface, which waits for that flag.
                            if (!surfaceReleased) {
                                surfaceReleased = true;
                                releaseEglSurface();
                                lock.notifyAll();
                            }
                        } else if (!eglHaveSession) {
                            // Fails while another thread is eglOwner; eglHaveSession then stays
                            // false and the checks below make the loop wait.
                            if (lock.tryAcquireOwnership(this)) {
                                eglHaveSession = true;
                                eglHelper.start();
                                renderNeeded = true;
                                makedCurrent = true;
                            }
                        }

                        // Exit the thread
                        if (exited) {
                            // Returning still runs the finally block, which releases the surface
                            // and finishes EGL.
                            return;
                        }

                        // Events are handled before any drawing, even when paused or without a
                        // surface; the queue itself is drained outside the monitor.
                        if (eventPending) {
                            eventPending = false;
                            finished = true;
                            createSurface = false;
                            w = 0;
                            h = 0;
                            break;
                        }

                        // Sleeps until a setter calls notifyAll; in RENDERMODE_WHEN_DIRTY a frame
                        // is drawn only after renderNeeded is set by requestRender, onResume or
                        // taking the session.
                        if (paused || !hasSurface || !eglHaveSession || width <= 0 || height <= 0
                                || (!renderNeeded && renderMode != GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
                            lock.wait();
                            continue;
                        }
                        createSurface = sizeChanged;
                        w = width;
                        h = height;
                        sizeChanged = false;
                        renderNeeded = false;
                        // A surface that came back after a release needs a new EGL surface even
                        // when the size is unchanged, and the notify wakes anyone waiting on the
                        // flag.
                        if (hasSurface && surfaceReleased) {
                            surfaceReleased = false;
                            lock.notifyAll();
                            createSurface = true;
                        }
                        finished = false;
                        break;
                    }
                }

                if (finished) {
                    Runnable r = null;
                    // Events queued during this drain set eventPending again, so they run here or
                    // in a later pass; the exit flag is checked after each one.
                    while ((r = dequeueEvent()) != null) {
                        r.run();
                        if (shouldExit()) {
                            return;
                        }
                    }
                    continue;
                }
                if (makedCurrent) {
                    firstRun = true;
                    createSurface = true;
                }
                // Every new EGL surface also sets sizeDirty, so onSurfaceChanged always follows
                // with the snapshot size.
                if (createSurface) {
                    gl = (GL10) eglHelper.createSurface(surfaceHolder);
                    sizeDirty = true;
                }

                if (firstRun && mRenderer != null) {
                    mRenderer.onSurfaceCreated(gl, eglHelper.eglConfig);
                    firstRun = false;
                }

                if (sizeDirty && mRenderer != null) {
                    mRenderer.onSurfaceChanged(gl, w, h);
                    sizeDirty = false;
                }
                // The 10 ms sleep after each swap caps the continuous frame rate; an interrupt
                // here ends the thread through run.
                if (w > 0 && h > 0) {
                    if (mRenderer != null) {
                        mRenderer.onDrawFrame(gl);
                    }
                    eglHelper.swap();
                    Thread.sleep(10);
                }
            }
        } finally {
            /*
             * clean-up everything...
             */

            synchronized (lock) {
                releaseEglSurface();
                eglHelper.finish();
            }
        }
    }

    private boolean shouldExit() {
        synchronized (lock) {
            return exited;
        }
    }

    /**
     * Does nothing unless this thread holds the session; otherwise destroys the EGL surface and
     * gives up eglOwner so a later tryAcquireOwnership can succeed. Every caller holds the
     * monitor.
     */
    private void releaseEglSurface() {
        if (eglHaveSession) {
            eglHelper.destroySurface();
            eglHaveSession = false;
            lock.releaseEglContextLocked(this);
        }
    }

    /**
     * Only sets the flag: the loop stops drawing at its next check but keeps the EGL surface and
     * still runs queued events.
     */
    public void onPause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    public void onResume() {
        synchronized (lock) {
            // renderNeeded makes sure one frame is drawn on resume even in RENDERMODE_WHEN_DIRTY.
            paused = false;
            renderNeeded = true;
            lock.notifyAll();
        }
    }

    public void requestExitAndWait() {
        // don't call this from GLThread thread or it is a guaranteed
        // deadlock!
        synchronized (lock) {
            exited = true;
            lock.notifyAll();
        }
        // If the caller is interrupted while joining, it returns early with its interrupt flag set
        // again.
        try {
            join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public void requestRender() {
        synchronized (lock) {
            renderNeeded = true;
            lock.notifyAll();
        }
    }

    /**
     * Blocks the caller until the loop has destroyed its EGL surface and set surfaceReleased, or
     * the thread has died or been told to exit; an interrupt only restores the flag and the wait
     * goes on.
     */
    public void releaseSurface() {
        synchronized (lock) {
            hasSurface = false;
            lock.notifyAll();
            while (!surfaceReleased && this.isAlive() && !exited) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void run() {
        setName("GLThread " + getId());
        // An InterruptedException ends the thread like a normal exit, and exitThreadLocked marks
        // it exited and drops ownership in every case, which also ends any releaseSurface wait.
        try {
            guardedRun();
        } catch (InterruptedException e) {
            // fall thru and exit normally
        } finally {
            lock.exitThreadLocked(this);
        }
        mRenderer = null;
    }

    public void setRenderMode(int renderMode) {
        // Accepts only values from RENDERMODE_WHEN_DIRTY up to RENDERMODE_CONTINUOUSLY; only a
        // switch to continuous can end a wait, so only that case notifies.
        if ((GLSurfaceView.RENDERMODE_WHEN_DIRTY > renderMode)
                || (renderMode > GLSurfaceView.RENDERMODE_CONTINUOUSLY)) {
            throw new IllegalArgumentException("renderMode");
        }
        synchronized (lock) {
            this.renderMode = renderMode;
            if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                lock.notifyAll();
            }
        }
    }

    public int getRenderMode() {
        synchronized (lock) {
            return renderMode;
        }
    }

    public void setSurface(SurfaceHolder holder) {

        // The loop reads surfaceHolder when it next creates the EGL surface.
        surfaceHolder = holder;
        synchronized (lock) {
            hasSurface = true;
            lock.notifyAll();
        }
    }

    public void onSizeChanged(int w, int h) {
        synchronized (lock) {
            // sizeChanged makes the next frame recreate the EGL surface and call onSurfaceChanged;
            // a zero or negative size keeps the loop waiting.
            this.width = w;
            this.height = h;
            sizeChanged = true;
            lock.notifyAll();
        }
    }

    public void queueEvent(Runnable r) {
        // Takes this object, then the monitor: the queue is guarded by this object and
        // eventPending by the monitor, and dequeueEvent takes only the first.
        synchronized (this) {
            eventQueue.add(r);
            synchronized (lock) {
                eventPending = true;
                lock.notifyAll();
            }
        }
    }

    private Runnable dequeueEvent() {
        synchronized (this) {
            Runnable r = null;
            // Removing index 0 gives first-in first-out order; null on an empty queue ends the
            // drain loop.
            return (eventQueue.size() > 0) ? eventQueue.remove(0) : r;
        }
    }

    /* methods */
    GLThread(GLSurfaceView.Renderer renderer,
            ConfigChooser configChooser,
            EglContextFactory contextFactory,
            EglSurfaceFactory surfaceFactory,
            GLWrapper glWrapper,
            int debugFlags) {
        // renderNeeded and sizeChanged start true so the first pass with a surface and a session
        // creates the surface and draws; the thread is started by the caller.
        super();
        width = 0;
        height = 0;
        renderNeeded = true;
        sizeChanged = true;
        eventQueue = new ArrayList<Runnable>();
        exited = false;
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
        mRenderer = renderer;
        this.configChooser = configChooser;
        this.mContextFactory = contextFactory;
        this.surfaceFactory = surfaceFactory;
        this.glWrapper = glWrapper;
        this.debugFlags = debugFlags;
    }

    /* members */
    public boolean exited;

    private ArrayList<Runnable> eventQueue;

    /**
     * Tells a waiting loop that the queue has work; cleared just before each drain.
     */
    private boolean eventPending;

    private boolean sizeChanged;

    public SurfaceHolder surfaceHolder;

    private boolean renderNeeded;

    private GLSurfaceView.Renderer mRenderer;

    private ConfigChooser configChooser;

    private EglContextFactory mContextFactory;

    private EglSurfaceFactory surfaceFactory;

    private GLWrapper glWrapper;

    private int debugFlags;

    private EglHelper eglHelper;

    private int width;

    private int height;

    private int renderMode;

    private final ThreadMonitor lock = new ThreadMonitor();

    private boolean hasSurface;

    private boolean paused;

    /**
     * True once the loop has released the EGL surface after the holder's surface went away;
     * releaseSurface waits for it.
     */
    private boolean surfaceReleased;

    /**
     * True while this thread owns EGL and eglHelper has been started; cleared by
     * releaseEglSurface.
     */
    private boolean eglHaveSession;

    private GLThread eglOwner;

    /**
     * Monitor that guards the flags above and on which the loop waits; each method here also wakes
     * every waiter.
     */
    private class ThreadMonitor {

        public synchronized void releaseEglContextLocked(GLThread thread) {
            if (eglOwner == thread) {
                eglOwner = null;
            }
            notifyAll();
        }

        /**
         * Called from run's finally; setting exited also ends releaseSurface's wait loop.
         */
        public synchronized void exitThreadLocked(GLThread thread) {
            
            thread.exited = true;
            if (eglOwner == thread) {
                eglOwner = null;
            }
            notifyAll();
        }

        public synchronized boolean tryAcquireOwnership(GLThread thread) {
            // Returns true when nobody owns EGL or the caller already does, so the owner can call
            // it again.
            if (eglOwner == thread || eglOwner == null) {
                eglOwner = thread;
                notifyAll();
                return true;
            }

            return false;
        }
    }
}
