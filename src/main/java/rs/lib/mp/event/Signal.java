/*
 * Keeps an ordered list of listeners and calls each one with a message on dispatch. Removals made
 * while a dispatch runs are deferred: they go into removedDuringDispatch, which the loop skips and
 * which is applied after the loop ends. One-shot listeners are queued there after their first
 * call. When built with checkThread true, the add, remove and dispatch paths and hasListeners
 * first assert the thread through the current thread controller.
 */
package rs.lib.mp.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.core.Log2;
import rs.lib.mp.Threads;
import app.eventloop.ThreadController;

public final class Signal<T> {
	private final Lazy listeners$delegate;
	private Set<Listener<T>> removedDuringDispatch;
	private boolean dispatching;
	private final boolean checkThread;

	/**
	 * If bit 0 of mask is set, the message is replaced by null, so the dispatch carries no
	 * payload.
	 */
	public static void dispatch$default(Signal signal, Object message, int mask, Object marker) {
		if ((mask & 1) != 0) {
			message = null;
		}

		signal.dispatch(message);
	}

	public final boolean contains2(Listener<T> listener) {
		return this.getListeners().contains(listener);
	}

	public final void remove2(Listener<T> listener) {
		this.checkThread();
		// During a dispatch the list must not shrink, because the loop reads it by index up to a
		// size taken at the start. The listener is marked instead and removed after the loop.
		if (this.dispatching) {
			if (this.removedDuringDispatch == null) {
				this.removedDuringDispatch = new HashSet<>();
			}

			this.removedDuringDispatch.add(listener);
		} else {
			this.getListeners().remove(listener);
		}
	}

	/**
	 * Throws IllegalStateException when no thread controller is current; otherwise assertThread
	 * decides whether the calling thread is allowed.
	 */
	private final void checkThread() {
		if (this.checkThread) {
			ThreadController controller = Threads.getCurrentController();
			if (controller == null) {
				throw new IllegalStateException("Required value was null.");
			} else {
				controller.assertThread();
			}
		}
	}

	public final void removeAll() {
		this.checkThread();
		if (this.dispatching) {
			if (this.removedDuringDispatch == null) {
				this.removedDuringDispatch = new HashSet<>();
			}

			// Every current listener is marked, so the rest of the running dispatch skips them and
			// they are dropped when it ends; one-shot entries are cleared at once.
			this.removedDuringDispatch.addAll(this.getListeners());
		} else {
			this.getListeners().clear();
		}
		if (this.onceListeners != null) {
			this.onceListeners.clear();
		}

	}

	public final void addOnce(Listener<T> listener) {
		this.checkThread();
		if (listener != null) {
			this.addListener(listener, true);
		}

	}

	public final void add2(Listener<T> listener) {
		this.checkThread();
		this.addListener(listener, false);
	}

	public final void add(Listener<T> listener) {
		this.add2(listener);
	}

	public final void addListener(Listener<T> listener) {
		this.add2(listener);
	}

	public final void once(Listener<T> listener) {
		this.addOnce(listener);
	}

	public final void remove(Listener<T> listener) {
		this.remove2(listener);
	}

	public final void removeListener(Listener<T> listener) {
		this.remove2(listener);
	}

	public final boolean has(Listener<T> listener) {
		return this.contains2(listener);
	}

	public final boolean hasListener(Listener<T> listener) {
		return this.contains2(listener);
	}

	public final boolean contains(Listener<T> listener) {
		return this.contains2(listener);
	}

	public final boolean hasListeners() {
		this.checkThread();
		return this.getListeners().size() != 0;
	}

	/**
	 * A once listener is recorded in onceListeners even if it is already in the list. Re-adding a
	 * listener that was marked for removal during a dispatch only unmarks it, so it stays. Any
	 * other duplicate logs an error and is not added a second time.
	 */
	private final void addListener(Listener<T> listener, boolean once) {
		if (once) {
			if (this.onceListeners == null) {
				this.onceListeners = new HashSet<>();
			}

			this.onceListeners.add(listener);
		}

		if (this.getListeners().contains(listener)) {
			Set<Listener<T>> removed = this.removedDuringDispatch;
			if (removed != null && removed.contains(listener)) {
				removed.remove(listener);
				return;
			}

			Log2.error("Signal.add(), listener is already added");
		} else {
			this.getListeners().add(listener);
		}
	}

	private final ArrayList<Listener<T>> getListeners() {
		return (ArrayList<Listener<T>>) this.listeners$delegate.getValue();
	}

	public final void dispatch(T message) {
		this.checkThread();
		this.dispatching = true;


		// The size is read once, so listeners that callbacks append during this dispatch are first
		// called on the next dispatch.
		int l = this.getListeners().size();

		for(int i = 0; i < l; ++i) {
			Listener<T> listener = this.getListeners().get(i);
			Set<Listener<T>> removed = this.removedDuringDispatch;
			if (removed != null && removed.contains(listener)) {
				continue;
			}
			listener.onEvent(message);
			Set<Listener<T>> onceListeners = this.onceListeners;
			// A one-shot listener leaves onceListeners after its first call and is queued for
			// removal after the loop.
			if (onceListeners != null && onceListeners.remove(listener)) {
				if (this.removedDuringDispatch == null) {
					this.removedDuringDispatch = new HashSet<>();
				}

				this.removedDuringDispatch.add(listener);
			}
		}

		// Event messages are told the dispatch is complete while dispatching is still true, so
		// removals made from doDispatchComplete are deferred as well.
		if (message instanceof Event) {
			((Event)message).dispatchComplete();
		}

		this.dispatching = false;

		// Deferred removals are applied only after dispatching is cleared, and the set is emptied
		// for the next dispatch.
		Set<Listener<T>> removed = this.removedDuringDispatch;
		if (removed != null && removed.size() != 0) {
			for (Listener<T> listener : removed) {
				this.getListeners().remove(listener);
			}

			removed.clear();
		}
	}

	private Set<Listener<T>> onceListeners;

	/**
	 * Constructor for default arguments: when bit 0 of mask is set, checkThread falls back to
	 * false.
	 */
	public Signal(boolean checkThread, int mask, DefaultConstructorMarker marker) {
		this((mask & 1) != 0 ? false : checkThread);
	}

	/**
	 * Goes through the defaulted constructor, so thread checks are off.
	 */
	public Signal() {
		this(false, 1, (DefaultConstructorMarker) null);
	}

	public Signal(boolean checkThread) {
		this.checkThread = checkThread;
		this.listeners$delegate = LazyKt.lazy(ListFactory.INSTANCE);
	}

	public final void addEventListener(Listener<T> listener) {
		add(listener);
	}

	public final void removeEventListener(Listener<T> listener) {
		remove(listener);
	}
}
