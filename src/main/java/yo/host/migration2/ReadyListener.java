/*
 * Adapts a ReadyCallback to an event Listener: any event runs the callback, and the event itself
 * is ignored. HostReadyCondition uses it to run a callback when LocaleTask finishes.
 */
package yo.host.migration2;

import rs.lib.mp.ReadyCallback;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

public final class ReadyListener implements Listener<Event> {
    final ReadyCallback callback;

    ReadyListener(ReadyCallback task) {
        this.callback = task;
    }

    @Override
    public void onEvent(Event event) {
        this.callback.run();
    }
}
