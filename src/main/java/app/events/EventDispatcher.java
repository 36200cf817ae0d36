/*
 * Keeps listeners keyed by event type string and delivers each event to the listeners registered
 * for its type. Delivery is either direct on the calling thread or posted per listener to a
 * Controller. Both dispatch paths set the event's target to this dispatcher before any listener
 * runs, and both always return true.
 */
package app.events;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

public class EventDispatcher {
    private Map<String, List<Listener>> myListenersMap = new HashMap();

    public void addEventListener(String eventType, Listener listener) {
        List<Listener> listeners = this.myListenersMap.get(eventType);
        if (listeners == null) {
            // A copy-on-write list lets a dispatch loop iterate a snapshot, so listeners added or
            // removed by a listener during delivery don't disturb that loop.
            listeners = new CopyOnWriteArrayList<>();
            this.myListenersMap.put(eventType, listeners);
        }
        // Duplicates are not checked, so adding the same listener twice makes it run twice per
        // dispatch.
        listeners.add(listener);
    }

    public boolean dispatchEvent(Event event) {
        List<Listener> listeners = this.myListenersMap.get(event.getType());
        event.setTarget(this);
        if (listeners != null) {
            for (Listener onEvent : listeners) {
                onEvent.onEvent(event);
            }
        }
        return true;
    }

    public boolean hasEventListener(String onPlotMarkerChangeListener) {
        List<Listener> listeners = this.myListenersMap.get(onPlotMarkerChangeListener);
        if (listeners == null || listeners.size() == 0) {
            return false;
        }
        return true;
    }

    public void removeEventListener(String eventType, Listener listener) {
        List<Listener> listeners = this.myListenersMap.get(eventType);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    public boolean dispatchEvent(Event event, Controller controller) {
        List<Listener> listeners = this.myListenersMap.get(event.getType());
        event.setTarget(this);
        if (listeners != null) {
            for (Listener listener : listeners) {
                // Each listener is queued as its own deferred task on the controller, and all of
                // these tasks share the same event instance.
                controller.postDeferred(() -> {
                    listener.onEvent(event);
                    return null;
                });
            }
        }
        return true;
    }
}
