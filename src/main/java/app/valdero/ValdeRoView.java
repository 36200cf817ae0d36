/*
 * A GLSurfaceView that renders continuously through a GlSurfaceRenderer and rebroadcasts the
 * renderer's signal as a "created" event on its own eventDispatcher. Callers listen on
 * eventDispatcher rather than on the renderer, and call release when done so that the listener is
 * detached and the renderer disposed.
 */
package app.valdero;

import android.content.Context;
import android.opengl.GLSurfaceView;

import app.events.Signal;
import app.render.FrameRenderer;

import rs.lib.gl.GlSurfaceRenderer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

public class ValdeRoView extends GLSurfaceView {

    public FrameRenderer renderer;
    private boolean paused;
    public Signal eventDispatcher = new Signal<>();
    private Listener<Event> createdListener = (Event event) -> {
        eventDispatcher.dispatch(new Event("created"));
    };

    public ValdeRoView(Context context) {
        super(context);
        paused = false;

        // This must come before setRenderer, because GLSurfaceView accepts the client version only
        // before a renderer is attached.
        setEGLContextClientVersion(2);
        renderer = new GlSurfaceRenderer(this, "valdero");
        renderer.signal.add(createdListener);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    public void release() {
        renderer.signal.removeListener(createdListener);
        renderer.dispose();
        renderer = null;
    }

    @Override
    public void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (paused) {
            paused = false;
        }
        super.onResume();
    }

}
