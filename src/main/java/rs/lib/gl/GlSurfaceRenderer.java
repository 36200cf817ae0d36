/*
 * Connects a FrameRenderer to a GLSurfaceView. Its GL thread is a controller that forwards posted
 * work and render requests to the view, so they run on the view's GL thread. Disposing the
 * renderer drops its view, so later render requests do nothing.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;

import app.core.DebugLog;
import app.eventloop.EventLoop;
import app.render.FrameRenderer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.core.GlRunnable;

/**
 * Frame renderer of a GLSurfaceView: the view's GL thread calls it, and work posted to its thread
 * controller is queued on that thread through GLSurfaceView.queueEvent.
 */
public class GlSurfaceRenderer extends FrameRenderer {
    private GLSurfaceView view;

    public GlSurfaceRenderer(GLSurfaceView view, String name) {
        super(name);
        this.view = view;
    }

    @Override
    protected EventLoop createGlThread() {
        // The controller keeps its own view reference, which its own dispose() clears.
        return new SurfaceThreadController(view);
    }

    @Override
    public void dispose() {
        super.dispose();
        view = null;
    }

    @Override
    public void requestRender() {
        if (view != null) view.requestRender();
    }

    /**
     * Event loop of the view's GL thread. After dispose, posted work is dropped.
     */
    private static final class SurfaceThreadController extends EventLoop {
        private GLSurfaceView view;

        SurfaceThreadController(GLSurfaceView view) {
            super();
            this.view = view;
        }

        @Override
        public void addTicker(GlRunnable runnable) {
            // Each call queues the runnable once on the GL thread.
            if (this.view == null) return;
            this.view.queueEvent(new InvokeRunnable(new RunnableLambda(runnable)));
        }

        @Override
        public void postDeferred(Function0<Unit> lambda) {
            if (this.view == null) return;
            this.view.queueEvent(new FunctionRunnable(lambda));
        }

        @Override
        public void requestRender() {
            if (this.view == null) return;
            this.view.requestRender();
        }

        @Override
        public void dispose() {
            DebugLog.logInfo("GlSurfaceRenderer.SurfaceThreadController.dispose()");
            // The view is dropped before super.dispose(), so anything posted from then on is
            // ignored.
            this.view = null;
            super.dispose();
        }
    }
}
