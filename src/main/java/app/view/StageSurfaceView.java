/*
 * Android GLSurfaceView that hosts the app's GL renderer, with an OpenGL ES 2 context and
 * continuous rendering. Touches are copied and replayed into the stage on the GL thread, and also
 * announced on touchEvents. onPause marks the view paused and pauses the platform view at once
 * unless debugging is on. The renderer's pause signal can also pause it on the main thread, at
 * most once per pause. In debug mode, onResume resumes only after such a pause was handled;
 * release unhooks and disposes the renderer.
 */
package app.view;

import android.annotation.TargetApi;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import app.main.AppController;
import app.ui.StageViewController;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;
import app.render.FrameRenderer;
import app.render.RsMotionEvent;
import app.render.ThreadStage;
import app.eventloop.EventLoop;

import rs.lib.gl.GlSurfaceRenderer;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class StageSurfaceView extends GLSurfaceView {
    private AppController app;

    public Signal touchEvents = new Signal();
    /**
     * Re-announces the renderer's surface creation as a "created" event on surfaceCreatedEvent.
     */
    private Listener surfaceCreatedListener = (Listener<Event>)(Event e) -> {
        this.surfaceCreatedEvent.dispatch(new Event("created"));
    };
    private boolean paused = false;
    private boolean pauseHandled = false;
    private Listener pauseListener = new Listener<Event>() {
        public void onEvent(Event e) {
            SystemContext.getInstance().mainThreadDispatcher.execute(() -> {
                // Checked on the main thread: skipped if resumed meanwhile or already paused by
                // this path.
                if (!paused) return null;
                if (pauseHandled) return null;
                pauseHandled = true;
                StageSurfaceView.super.onPause();
                return null;
            });
        }
    };
    public Signal surfaceCreatedEvent = new Signal();
    public FrameRenderer renderer;

    public StageSurfaceView(AppController app) {
        super(app.getContext());
        this.app = app;
        setEGLContextClientVersion(2);
        renderer = new GlSurfaceRenderer(this, "app");
        renderer.pauseSignal.add(pauseListener);
        renderer.remoteLog = DebugLog.remoteLogEnabled;
        renderer.surfaceCreatedSignal.add(surfaceCreatedListener);

        try {
            // Sizes are red, green, blue, alpha, depth and stencil. A failure is logged and the
            // chooser call is simply skipped.
            super.setEGLConfigChooser(8, 8, 8, 8, 0, 1);
        }
        catch (Exception e) {
            DebugLog.logThrowable(e);
        }

        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The EGL context is kept across pauses only when verbose logging is on.
            if (DebugLog.verboseEnabled) {
                setPreserveEGLContextOnPause(true);
            }
        }
    }

    public EventLoop getThreadController() {
        return renderer.getThreadController();
    }

    @Override
    public void onPause() {
        paused = true;
        if (!DebugLog.debugEnabled) {
            super.onPause();
        }
    }

    public void onResume() {
        if (paused) {
            paused = false;
        }
        // In debug mode, with no handled pause, the platform resume is skipped so it stays paired
        // with a pause.
        if (DebugLog.debugEnabled && !pauseHandled) return;
        super.onResume();
        pauseHandled = false;
    }

    public boolean onTouchEvent (MotionEvent event) {
        // A copy is taken because the queued work runs later on the GL thread; the copy is
        // recycled there after dispatch.
        MotionEvent copy = MotionEvent.obtain(event);
        long time = System.currentTimeMillis();
        this.queueEvent(() -> {
            // The renderer's thread controller and the stage may be absent when the queued work
            // runs, so each is checked.
            if (this.renderer.getThreadController() == null) return;
            StageViewController holder = app.getStageHolder();
            Stage stage = holder.getSceneRoot();
            if (stage == null) return;
            ((ThreadStage)stage).dispatchMotionEvent(copy, time);
            copy.recycle();
        });

        // Listeners get the original event on the calling thread, with its own timestamp.
        touchEvents.dispatch(new RsMotionEvent(event, System.currentTimeMillis()));
        return true;
    }

    /**
     * After release, renderer is null, so getThreadController must not be called again.
     */
    public void release() {
        renderer.pauseSignal.removeListener(pauseListener);
        renderer.surfaceCreatedSignal.removeListener(surfaceCreatedListener);
        renderer.dispose();
        renderer = null;
    }
}
