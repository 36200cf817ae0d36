/*
 * Replaces GLSurfaceView's render loop with a polling daemon thread per view. The test thread and
 * the loop thread share state only through the volatile flags and the event queue. The static
 * running list lets the resetter stop every loop thread left from a test.
 */
package app.view;

import android.opengl.GLSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGLSurfaceView;

/**
 * Stand-in for a GLSurfaceView's GL thread under Robolectric (registered in robolectric.properties):
 * the view gets no surface and GLES does nothing, so one thread per view runs the queued events and
 * calls the renderer as the GL thread does: onSurfaceCreated and onSurfaceChanged once the view is laid
 * out, then onDrawFrame every 16 ms (only on requestRender in RENDERMODE_WHEN_DIRTY), none while paused.
 */
@Implements(GLSurfaceView.class)
public class GlThreadShadow extends ShadowGLSurfaceView {
    /**
     * The list is static so the static resetter can reach every live shadow. Copy-on-write means
     * iterating it during reset sees a fixed snapshot.
     */
    private static final List<GlThreadShadow> running = new CopyOnWriteArrayList<>();

    @RealObject
    private GLSurfaceView view;
    /**
     * Any thread may add events, but only the loop thread takes them.
     */
    private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
    private GLSurfaceView.Renderer renderer;
    private Thread thread;
    private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private volatile boolean paused;
    /**
     * This starts true, so the first pass after the view has a size draws once even in
     * RENDERMODE_WHEN_DIRTY.
     */
    private volatile boolean renderRequested = true;
    private volatile boolean exit;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        // Every setRenderer call starts its own loop thread. As a daemon thread, it does not keep
        // the JVM alive.
        thread = new Thread(this::run, "GLThread stand-in");
        thread.setDaemon(true);
        running.add(this);
        thread.start();
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        // The event runs on the loop's next pass, before that pass draws anything.
        events.add(r);
    }

    @Implementation
    protected void requestRender() {
        renderRequested = true;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Implementation
    protected void onResume() {
        paused = false;
    }

    /** As on a device, the GL thread ends (and is waited for) when the view leaves its window. */
    @Implementation
    protected void onDetachedFromWindow() {
        exit = true;
        try {
            // The join is skipped when called from the loop thread itself, which would otherwise
            // wait on itself. It waits at most one second.
            if (thread != null && thread != Thread.currentThread()) thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Only after the loop has stopped does the view's own onDetachedFromWindow run.
        Shadow.directlyOn(view, GLSurfaceView.class, "onDetachedFromWindow");
    }

    private void run() {
        boolean created = false;
        int width = 0;
        int height = 0;
        try {
            while (!exit) {
                // All queued events are drained, but draining stops early once exit is set.
                for (Runnable r = events.poll(); r != null && !exit; r = events.poll()) {
                    r.run();
                }
                // Nothing calls the renderer until the view has a non-zero size.
                if (!paused && view.getWidth() > 0 && view.getHeight() > 0) {
                    if (!created) {
                        renderer.onSurfaceCreated(null, null);
                        created = true;
                    }
                    // onSurfaceChanged runs for the first size and again for each later change of
                    // width or height.
                    if (width != view.getWidth() || height != view.getHeight()) {
                        width = view.getWidth();
                        height = view.getHeight();
                        renderer.onSurfaceChanged(null, width, height);
                    }
                    if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || renderRequested) {
                        // The flag is cleared before drawing, so a requestRender made during
                        // onDrawFrame causes one more frame.
                        renderRequested = false;
                        renderer.onDrawFrame(null);
                    }
                }
                // A 16 ms sleep gives about 60 passes a second. An interrupt during the sleep ends
                // the thread.
                Thread.sleep(16);
            }
        } catch (InterruptedException e) {
            // reset: the test is over
        } catch (Throwable e) {
            // A GL thread's uncaught error ends the app's process; here it ends this thread.
            e.printStackTrace();
        }
    }

    @Resetter
    public static void reset() {
        for (GlThreadShadow shadow : running) {
            shadow.exit = true;
            // The interrupt wakes the loop from its sleep, and the join then waits up to one
            // second for it to end.
            shadow.thread.interrupt();
            try {
                shadow.thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        running.clear();
        // The base shadow's reset runs only after every loop thread has been told to stop.
        ShadowGLSurfaceView.reset();
    }
}
