/*
 * Holds a global switch that blocks network requests: while it is set, HttpTask.doStart fails with
 * internetAccessLocked. Listeners on changed receive a null event only when the value actually
 * flips.
 */
package rs.lib.mp.net;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public final class InternetAccessState {
    public static final InternetAccessState INSTANCE = new InternetAccessState();
    private static Signal<Event> changed;
    private static boolean internetAccessLocked;

    public static final boolean isInternetAccessLocked() {
        return internetAccessLocked;
    }

    public static final boolean isLocked() {
        return internetAccessLocked;
    }

    public final Signal<Event> getChanged() {
        return changed;
    }

    public static final void setInternetAccessLocked(boolean value) {
        if (internetAccessLocked == value) {
            return;
        }
        internetAccessLocked = value;
        changed.dispatch(null);
    }

    private InternetAccessState() {
    }

    static {
        changed = new Signal(false, 1, null);
    }
}
