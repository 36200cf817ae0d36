/*
 * Event carrying an integer action code and a Bundle of extras, both public and mutable, created
 * with the default event type.
 */
package yo.host.ui.location.organizer.request;

import android.os.Bundle;

import rs.lib.mp.event.Event;

public class ActionRequest extends Event {
    public int action;
    public Bundle extras;

    public ActionRequest(int action, Bundle extras) {
        super(Event.Companion.defaultType());
        this.action = action;
        this.extras = extras;
    }
}
