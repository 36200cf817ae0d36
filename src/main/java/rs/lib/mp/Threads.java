/*
 * Typed access to the registry's controllers as ThreadController.
 */
package rs.lib.mp;

import app.eventloop.ThreadController;
import rs.lib.mp.dispatch.ControllerRegistry;

/**
 * Thread controllers by thread: the calling thread's one, or the main thread's.
 */
public final class Threads {
	private Threads() {
	}

	/**
	 * Null when the calling thread has no registered controller.
	 */
	public static ThreadController getCurrentController() {
		// The cast lets null through but throws ClassCastException when the registered Controller
		// is not a ThreadController; mainThread casts the same way.
		return (ThreadController) ControllerRegistry.getCurrentController();
	}

	public static ThreadController mainThread() {
		return (ThreadController) ControllerRegistry.INSTANCE.getMainController();
	}
}
