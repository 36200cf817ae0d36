/*
 * Maps each thread to its Controller through a map keyed by thread id, so code can find the
 * controller of the thread it runs on, and holds the main controller in a public static field.
 * Registration and lookup take the same lock, so threads may register and look up concurrently.
 * getCurrentController resolves the calling thread, and getCurrentDeferrer goes one step further
 * to that controller's Deferrer.
 */
package rs.lib.mp.dispatch;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class ControllerRegistry {
    /**
     * INSTANCE, companion and instance all point at this one object; the map and lock are static,
     * so the choice of alias makes no difference.
     */
    public static final ControllerRegistry INSTANCE = new ControllerRegistry();
    public static final ControllerRegistry companion = INSTANCE;
    public static final ControllerRegistry instance = INSTANCE;

    /**
     * Keyed by Thread.getId(); every read and write goes through lock because HashMap is not
     * thread-safe.
     */
    private static final HashMap<Long, Controller> controllersByThread = new HashMap();
    private static final Object lock = new Object();

    private ControllerRegistry() {

    }

    /**
     * Must be assigned before getMainController or getSystemClock is called, or they throw.
     */
    public static Controller mainController;

    public static final Controller getCurrentController() {
        ControllerRegistry registry = INSTANCE;
        Thread thread = Thread.currentThread();
        Intrinsics.checkExpressionValueIsNotNull(thread, "Thread.currentThread()");
        return registry.getController(thread);
    }

    public final Controller getMainController() {
        Controller controller = mainController;
        // An unset main controller throws UninitializedPropertyAccessException rather than
        // returning null.
        if(controller == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mainThreadController");
            throw null;
        } else {
            return controller;
        }
    }

    /**
     * The main thread's controller, whatever thread asks.
     */
    public final Controller getSystemClock() {
        return getMainController();
    }

    /**
     * A second registration for the same thread replaces the first.
     */
    public static final void register(Controller controller, Thread thread) {
        Intrinsics.checkParameterIsNotNull(controller, "controller");
        Intrinsics.checkParameterIsNotNull(thread, "thread");
        synchronized(lock) {
            Controller previous = controllersByThread.put(Long.valueOf(thread.getId()), controller);
        }
    }

    public static final void unregister(Thread thread) {
        Intrinsics.checkParameterIsNotNull(thread, "thread");
        synchronized(lock) {
            Controller removed = (Controller)controllersByThread.remove(Long.valueOf(thread.getId()));
        }
    }

    /**
     * Returns null when the thread never registered or was unregistered.
     */
    public final Controller getController(Thread thread) {
        Intrinsics.checkParameterIsNotNull(thread, "thread");
        return this.getControllerById(thread.getId());
    }

    public final Controller getControllerById(long id) {
        synchronized(lock) {
            return (Controller)controllersByThread.get(Long.valueOf(id));
        }
    }

    public static final Deferrer getCurrentDeferrer() {
        Controller controller = getCurrentController();
        // Throws NullPointerException when the calling thread has no registered controller.
        if(!(controller != null)) {
            Intrinsics.throwNpe();
            throw null;
        } else {
            return controller.getDeferrer();
        }
    }

    /**
     * The calling thread's controller, or null.
     */
    public static final Controller createThread() {
        return getCurrentController();
    }
}
