/*
 * Base for an overlay on a window's night part; handleWindowTap returning true stops the window
 * toggling its light.
 */
package yo.lib.gl.town.house.window;

import rs.lib.gl.display.SizedObject;

public abstract class WindowBox extends SizedObject {
    protected Window myWindow = null;

    public WindowBox(Window window) {
        myWindow = window;
    }

    public boolean handleWindowTap(boolean newLightOn) {
        return false;
    }

    public abstract void attach();

    public abstract void detach();
}
