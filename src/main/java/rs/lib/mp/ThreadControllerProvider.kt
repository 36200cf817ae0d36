/*
 * Non-null form of ControllerRegistry.getCurrentController: a thread with no controller gets an
 * IllegalStateException that names the thread.
 */
package rs.lib.mp

import rs.lib.mp.dispatch.Controller
import rs.lib.mp.dispatch.ControllerRegistry

/**
 * Gives the thread controller of the calling thread.
 */
object ThreadControllerProvider {
    @JvmStatic
    fun get(): Controller = ControllerRegistry.getCurrentController()
        ?: throw IllegalStateException("No thread controller for thread " + Thread.currentThread())
}
