/*
 * Makes the EGL calls of one GL thread in the order they need. start() sets up the display, config
 * and context. createSurface() binds the context to a window surface and returns the GL to draw
 * with, and swap() presents each frame. destroySurface() and finish() release in reverse order.
 * Surfaces can be replaced many times between start() and finish(), and setup failures throw
 * RuntimeException with the EGL error code.
 */
package rs.lib.gl;

import android.opengl.GLDebugHelper;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

/**
 * The EGL session of a GLThread: display, config and context from start() to finish(), and the
 * window surface from createSurface() to destroySurface().
 */
class EglHelper {
    private final ConfigChooser configChooser;
    private final EglContextFactory contextFactory;
    private final EglSurfaceFactory surfaceFactory;
    private final GLWrapper glWrapper;
    private final int debugFlags;

    private EGL10 egl;
    private EGLDisplay eglDisplay;
    private EGLSurface eglSurface;
    private EGLContext eglContext;
    /**
     * Set by start(); createSurface() refuses to run until it is set.
     */
    EGLConfig eglConfig;

    EglHelper(ConfigChooser configChooser, EglContextFactory contextFactory, EglSurfaceFactory surfaceFactory, GLWrapper glWrapper, int debugFlags) {
        this.configChooser = configChooser;
        this.contextFactory = contextFactory;
        this.surfaceFactory = surfaceFactory;
        this.glWrapper = glWrapper;
        this.debugFlags = debugFlags;
    }

    /**
     * Opens the display and creates the context. Any surface from before is dropped.
     */
    public void start() {
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }
        int[] version = new int[2];
        if (!egl.eglInitialize(eglDisplay, version)) {
            throw new RuntimeException("eglInitialize failed");
        }
        eglConfig = configChooser.chooseConfig(egl, eglDisplay);
        eglContext = contextFactory.createContext(egl, eglDisplay, eglConfig);
        // Nulled before throwing, so finish() does not try to destroy a context that was never
        // made.
        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
            eglContext = null;
            throw new RuntimeException("createContext failed, error=" + egl.eglGetError());
        }
        // Only forgets the surface reference; the surface is not destroyed here.
        eglSurface = null;
    }

    /**
     * Replaces the window surface with one on the holder and makes the context current on it.
     */
    public GL createSurface(SurfaceHolder holder) {
        if (egl == null || eglDisplay == null || eglConfig == null) {
            throw new RuntimeException("EglHelper.start() was not called");
        }
        // The old surface is unbound and destroyed before the new one is created on the holder.
        destroySurface();
        eglSurface = surfaceFactory.createWindowSurface(egl, eglDisplay, eglConfig, holder);
        if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("createWindowSurface failed, error=" + egl.eglGetError());
        }
        // The same surface serves for drawing and reading; this makes the context current on the
        // calling thread.
        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed, error=" + egl.eglGetError());
        }
        GL gl = eglContext.getGL();
        // The caller's wrapper sees the raw GL, and the debug wrapper goes outside it.
        if (glWrapper != null) {
            gl = glWrapper.wrap(gl);
        }
        if ((debugFlags & (GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS)) != 0) {
            // Only the error-check flag becomes a GLDebugHelper config flag.
            int configFlags = (debugFlags & GLSurfaceView.DEBUG_CHECK_GL_ERROR) != 0 ? GLDebugHelper.CONFIG_CHECK_GL_ERROR : 0;
            gl = GLDebugHelper.wrap(gl, configFlags, null);
        }
        return gl;
    }

    /**
     * Shows the frame. Returns false when the context was lost and must be created again.
     */
    public boolean swap() {
        egl.eglSwapBuffers(eglDisplay, eglSurface);
        // eglGetError reports the swap's error; any error other than a lost context still counts
        // as success.
        return egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
    }

    public void destroySurface() {
        if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
            // The context is released from the thread before its surface is destroyed.
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            surfaceFactory.destroySurface(egl, eglDisplay, eglSurface);
            eglSurface = null;
        }
    }

    /**
     * Leaves any surface alone, so destroySurface() must be called first. egl stays set, and
     * start() may run again.
     */
    public void finish() {
        if (eglContext != null) {
            contextFactory.destroyContext(egl, eglDisplay, eglContext);
            eglContext = null;
        }
        if (eglDisplay != null) {
            egl.eglTerminate(eglDisplay);
            eglDisplay = null;
        }
    }
}
