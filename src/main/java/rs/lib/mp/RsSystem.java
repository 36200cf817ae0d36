/*
 * Static helpers for task code: the calling thread's controller from ControllerRegistry, and the
 * system wall clock.
 */
package rs.lib.mp;

import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.dispatch.ControllerRegistry;

/**
 * Clock and thread controller of the calling thread, as tasks see them.
 */
public final class RsSystem {
	private RsSystem() {
	}

	/**
	 * Null when the calling thread has no registered controller.
	 */
	public static Controller getThreadController() {
		return ControllerRegistry.getCurrentController();
	}

	public static long getTimeMs() {
		// Same wall clock as Platform.currentTimeMs.
		return System.currentTimeMillis();
	}
}
