/*
 * Selects a config that can render with ES 2, in two passes. eglChooseConfig lists the configs
 * that meet the sizes as minimums. The loop then picks the first whose depth and stencil still
 * meet them and whose red, green, blue and alpha sizes equal them. If there is no candidate, or
 * none with exact colour sizes, it throws IllegalArgumentException.
 */
package rs.lib.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Chooses the first config that has at least the asked channel, depth and stencil sizes and whose
 * colour and alpha sizes match exactly.
 */
abstract class EglConfigChooser implements ConfigChooser {
    /**
     * Restricts candidates to configs that can render with OpenGL ES 2, matching the context that
     * DefaultContextFactory creates.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    protected int redSize;
    protected int greenSize;
    protected int blueSize;
    protected int alphaSize;
    protected int depthSize;
    protected int stencilSize;
    protected int debugFlags;

    EglConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize, int debugFlags) {
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
        this.debugFlags = debugFlags;
    }

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] spec = {
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
        int[] count = new int[1];
        // The first call passes no array; it only learns how many configs match.
        if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0) {
            throw new IllegalArgumentException("No EGL config matches, r=" + redSize + ", g=" + greenSize + ", b=" + blueSize + ", a=" + alphaSize + ", depth=" + depthSize + ", stencil=" + stencilSize);
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, spec, configs, configs.length, count);
        for (EGLConfig config : configs) {
            // Depth and stencil may be larger than asked, but colour must match exactly. With
            // Rgb888ConfigChooser, an RGBA 8888 config is skipped because its alpha is 8, not 0.
            if (attrib(egl, display, config, EGL10.EGL_DEPTH_SIZE) < depthSize) continue;
            if (attrib(egl, display, config, EGL10.EGL_STENCIL_SIZE) < stencilSize) continue;
            if (attrib(egl, display, config, EGL10.EGL_RED_SIZE) == redSize
                    && attrib(egl, display, config, EGL10.EGL_GREEN_SIZE) == greenSize
                    && attrib(egl, display, config, EGL10.EGL_BLUE_SIZE) == blueSize
                    && attrib(egl, display, config, EGL10.EGL_ALPHA_SIZE) == alphaSize) {
                return config;
            }
        }
        throw new IllegalArgumentException("No EGL config with exact colour sizes");
    }

    private int attrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute) {
        int[] value = new int[1];
        // A failed query reads as 0, which only satisfies requests of size 0.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }

    /**
     * RGB 888 without alpha, with an optional 16-bit depth buffer.
     */
    public static class Rgb888ConfigChooser extends EglConfigChooser {
        public Rgb888ConfigChooser(boolean withDepthBuffer, int debugFlags) {
            // Gives 16-bit depth when asked, otherwise 0, which accepts any depth size.
            super(8, 8, 8, 0, withDepthBuffer ? 16 : 0, 0, debugFlags);
        }
    }
}
