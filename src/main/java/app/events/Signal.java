/*
 * Holds an ordered list of typed listeners and calls them in insertion order on dispatch. Changes
 * made during a dispatch are deferred: removed listeners go into a pending set that the loop skips
 * and that is applied once the loop ends, and one-time listeners are queued there after their
 * first call. Mutations take the object's lock, and every mutator and dispatch first run
 * checkThread.
 */
package app.events;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.core.DebugLog;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

public class Signal<T> {
    private boolean dispatching;
    private ArrayList<Listener<T>> listeners = new ArrayList();
    private Set<Listener<T>> oneShotListeners = new HashSet();
    /**
     * Listeners to drop when the running dispatch ends; dispatch skips any listener found here.
     */
    private Set<Listener<T>> removedDuringDispatch = new HashSet();
    private boolean threadCheckEnabled;

    /**
     * A listener already present is refused with a warning and stack trace, unless it is pending
     * removal; in that case the removal is cancelled and the listener stays.
     */
    private final void addInternal(Listener<T> listener, boolean oneTime) {
        checkThread();
        synchronized (this) {
            if (oneTime) {
                this.oneShotListeners.add(listener);
            }
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            } else if (!this.removedDuringDispatch.contains(listener)) {
                DebugLog.warn("Signal.add(), listener is already added");
                DebugLog.printStack();
            } else {
                // added again while a dispatch is running: cancel its pending removal
                this.removedDuringDispatch.remove(listener);
            }
        }
    }

    /**
     * Acts only when threadCheckEnabled is set and a current controller is registered; it then
     * calls cancelScheduled on that controller.
     */
    private final void checkThread() {
        Controller currentController;
        if (this.threadCheckEnabled && (currentController = ControllerRegistry.getCurrentController()) != null) {
            currentController.cancelScheduled();
        }
    }

    public final void add(Listener<T> listener) {
        addInternal(listener, false);
    }

    /**
     * A null listener is silently ignored.
     */
    public final void addOnce(Listener<T> listener) {
        if (listener != null) {
            addInternal(listener, true);
        }
    }

    public final void once(Listener<T> listener) {
        addOnce(listener);
    }

    public final void listen(Listener<T> listener) {
        add(listener);
    }

    public final void addListener(Listener<T> listener) {
        add(listener);
    }

    public final boolean hasListener(Listener<T> listener) {
        return this.listeners.contains(listener);
    }

    public final boolean contains(Listener<T> listener) {
        return hasListener(listener);
    }

    /**
     * Clears immediately when idle; during a dispatch the listeners are queued for removal after
     * the loop.
     */
    public final void removeAll() {
        checkThread();
        synchronized (this) {
            if (this.dispatching) {
                this.removedDuringDispatch.addAll(this.listeners);
            } else {
                this.listeners.clear();
            }
            this.oneShotListeners.clear();
        }
    }

    /**
     * Outside a dispatch the listener goes at once; during one it is only marked, which keeps the
     * running loop's indices valid.
     */
    public final void removeListener(Listener<T> listener) {
        checkThread();
        synchronized (this) {
            this.oneShotListeners.remove(listener);
            if (!this.dispatching) {
                this.listeners.remove(listener);
            } else {
                this.removedDuringDispatch.add(listener);
            }
        }
    }

    public final void remove(Listener<T> listener) {
        removeListener(listener);
    }

    public final void dispatch(T t) {
        checkThread();
        synchronized (this) {
            this.dispatching = true;
        }
        // The size is captured before the loop, so listeners appended during this dispatch are
        // first called on the next one.
        int size = this.listeners.size();
        for (int i = 0; i < size; i++) {
            Listener<T> listener = this.listeners.get(i);
            Listener<T> listener2 = listener;
            if (!this.removedDuringDispatch.contains(listener2)) {
                listener2.onEvent(t);
                // A one-time listener leaves the one-shot set after its call and is queued for
                // removal; for example, addOnce(a) followed by two dispatches calls a only once.
                if (this.oneShotListeners.remove(listener2)) {
                    this.removedDuringDispatch.add(listener2);
                }
            }
        }
        // dispatchComplete runs on Event payloads after every listener has run and before pending
        // removals are applied.
        if (t instanceof Event) {
            ((Event) t).dispatchComplete();
        }
        checkThread();
        synchronized (this) {
            this.dispatching = false;
            if (this.removedDuringDispatch.size() != 0) {
                for (Listener<T> listener3 : this.removedDuringDispatch) {
                    this.listeners.remove(listener3);
                }
                this.removedDuringDispatch.clear();
            }
        }
    }

    public final void dispatchNull() {
        dispatch$default(this, null, 1, null);
    }

    /**
     * Kotlin default-argument bridge: bit 0 of the mask replaces the event with null, and a
     * non-null last argument throws.
     */
    public static void dispatch$default(Signal signal, Object event, int i, Object obj) {
        if (obj == null) {
            if ((i & 1) != 0) {
                event = (Object) null;
            }
            signal.dispatch(event);
            return;
        }
        throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: dispatch");
    }
}
