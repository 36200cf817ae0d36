/*
 * Creates events named "rsControl"; the constructor keeps only that name.
 */
package rs.lib.gl.control;

import rs.lib.mp.event.Event;

public class ControlEvent extends Event {
    public ControlEvent(UiControl control) {
        super("rsControl");
    }


}
