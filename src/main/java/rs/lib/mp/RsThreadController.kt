/*
 * Kotlin object whose @JvmStatic getInstance gives Java a static method that returns the
 * registry's main controller.
 */
package rs.lib.mp

import rs.lib.mp.dispatch.Controller
import rs.lib.mp.dispatch.ControllerRegistry

/**
 * The main thread controller.
 */
object RsThreadController {
    @JvmStatic
    fun getInstance(): Controller = ControllerRegistry.INSTANCE.getMainController()
}
