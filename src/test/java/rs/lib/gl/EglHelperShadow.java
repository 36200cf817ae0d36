/*
 * Replaces the EGL steps of EglHelper with methods that do nothing, so the engine's GLThread can
 * run its start, surface, swap, destroy and finish order without a real EGL.
 */
package rs.lib.gl;

import android.view.SurfaceHolder;

import javax.microedition.khronos.opengles.GL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the EGL of the live wallpaper engine's own GL thread under Robolectric (registered in
 * robolectric.properties): there is no EGL here, so the display, context and window surface that the
 * engine's GLThread asks EglHelper for are taken as made and draw nothing; the thread itself runs as on
 * a device, calling the renderer's callbacks on Android's surface callbacks; GLES does nothing.
 */
@Implements(className = "rs.lib.gl.EglHelper")
public class EglHelperShadow {

    @Implementation
    protected void start() {
    }

    @Implementation
    protected GL createSurface(SurfaceHolder holder) {
        // The renderer's callbacks are handed a null GL. The tests in this document pass null to
        // them as well.
        return null;
    }

    @Implementation
    protected boolean swap() {
        // Always true, so every frame swap counts as having succeeded.
        return true;
    }

    @Implementation
    protected void destroySurface() {
    }

    @Implementation
    protected void finish() {
    }
}
