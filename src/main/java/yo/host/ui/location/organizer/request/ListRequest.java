/*
 * Event carrying an array of names and a PermissionCallback; names is final while callback can be
 * reassigned, and the default event type is used.
 */
package yo.host.ui.location.organizer.request;

import app.main.PermissionCallback;

import rs.lib.mp.event.Event;

public class ListRequest extends Event {
    public final String[] names;
    public PermissionCallback callback;

    public ListRequest(String[] names, PermissionCallback callback) {
        super(Event.Companion.defaultType());
        this.names = names;
        this.callback = callback;
    }
}
