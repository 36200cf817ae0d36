/*
 * Passes the native window straight to EGL with a null attribute list, so EGL's defaults apply.
 * EglHelper hands it the SurfaceHolder.
 */
package rs.lib.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Creates a plain window surface on the wallpaper's SurfaceHolder.
 */
class DefaultSurfaceFactory implements EglSurfaceFactory {
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
        return egl.eglCreateWindowSurface(display, config, nativeWindow, null);
    }

    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        // EglHelper unbinds the context from this surface before calling this.
        egl.eglDestroySurface(display, surface);
    }
}
