/*
 * Owns three signals for a host's lifecycle: disposed, fired by dispose; onBack, fired by
 * onBackPressed; and changed, which has a getter for listeners. The host passed to the constructor
 * is only null-checked, and init is an empty hook.
 */
package rs.lib.mp.s.host;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

public class EventHolder {
    private Signal<Event> changed;
    private Signal<Event> disposed;

    public EventHolder(ComponentHost myHost) {
        Intrinsics.checkParameterIsNotNull(myHost, "myHost");
        this.changed = new Signal<>(false, 1, null);
        this.disposed = new Signal<>(false, 1, null);
    }

    public final Signal<Event> getChanged() {
        return this.changed;
    }

    public final Signal<Event> getDisposed() {
        return this.disposed;
    }

    public void dispose() {
        this.disposed.dispatch(null);
    }

    public void init() {
    }

    private final Signal<Event> onBack = new Signal<>(false, 1, null);

    /**
     * Dispatched when a control of the GL screen asks the host to go back, as the back key would.
     */
    public final Signal<Event> getOnBack() {
        return onBack;
    }

    public void onBackPressed() {
        onBack.dispatch(null);
    }
}
