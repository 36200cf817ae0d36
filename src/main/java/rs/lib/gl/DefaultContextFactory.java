/*
 * Creates the context with EGL_NO_CONTEXT as its share context, so it shares no GL objects with
 * another context. Destroying it throws with the EGL error code if EGL reports failure.
 */
package rs.lib.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Creates an OpenGL ES 2.0 context, the version the renderer's shaders need.
 */
class DefaultContextFactory implements EglContextFactory {
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        // Key and value pairs, ended by EGL_NONE, asking for client version 2.
        int[] attribList = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribList);
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        if (!egl.eglDestroyContext(display, context)) {
            throw new RuntimeException("eglDestroyContext failed, error=" + egl.eglGetError());
        }
    }
}
