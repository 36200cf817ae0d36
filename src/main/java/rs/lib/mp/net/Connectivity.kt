/*
 * Singleton that reads SystemContext's isNetworkConnected on every call; @JvmField exposes
 * instance to Java as a static field.
 */
package rs.lib.mp.net

import app.core.SystemContext

/**
 * Network state of the device.
 */
class Connectivity private constructor() {
    fun isConnected(): Boolean = SystemContext.getInstance().isNetworkConnected

    companion object {
        @JvmField
        val instance = Connectivity()
    }
}
