/*
 * Strategy through which EglHelper.start() picks the config used for its context and surfaces.
 */
package rs.lib.gl;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the EGL frame buffer configuration for a display.
 */
interface ConfigChooser {
    EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
}
