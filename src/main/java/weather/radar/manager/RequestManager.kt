/*
 * Runs tile load requests as coroutines on a five-thread pool that every instance shares, and
 * counts each submission. For TileWithParams requests, a finish listener calls onRequestFinished,
 * which forwards the request to the listener unless the manager is released. Generic requests get
 * no finish handling.
 */
package weather.radar.manager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.plus
import java.util.concurrent.atomic.AtomicInteger
import rs.lib.core.Log2
import rs.lib.mp.event.Listener
import app.tile.base.TileHolder
import app.tile.base.TileWithParams

class RequestManager {
    private var listener: RequestListener? = null
    private var debugEnabled = false
    private var released = false
    /**
     * Lazy, so the context is built on the first submission.
     */
    private val scope by lazy { CoroutineScope(dispatcher + ManagerContext.shared.element()) }
    internal val dispatcher get() = sharedDispatcher
    private val pendingCounter = AtomicInteger(0)

    interface RequestListener {
        fun onRequest(request: TileWithParams)
    }

    fun submitRequest(request: TileWithParams) {
        // Nothing in this class decrements the counter, so getPendingCount returns the number of
        // submissions made so far.
        pendingCounter.incrementAndGet()
        // The listener is added before the launch so that even a fast load reaches
        // onRequestFinished.
        request.onFinish.add(object : Listener<Boolean> {
            override fun onEvent(value: Boolean?) {
                onRequestFinished(request.isSuccess(), request)
            }
        })
        scope.launch {
            request.load()
        }
    }

    fun submitGenericRequest(request: TileHolder<Any>) {
        pendingCounter.incrementAndGet()
        scope.launch {
            request.load()
        }
    }

    fun onRequestFinished(success: Boolean, request: TileWithParams) {
        log("onRequestFinished: success=$success, request=$request")
        // Once released, finished requests are not marked or forwarded.
        if (released) return
        request.onLoadingChanged(true)
        listener?.onRequest(request)
    }

    private fun log(message: String) {
        if (debugEnabled) {
            Log2.info("YoRadar::RequestManager", message)
        }
    }

    fun setListener(listener: RequestListener?) {
        this.listener = listener
    }

    fun setDebugEnabled(enabled: Boolean) {
        debugEnabled = enabled
    }

    fun getPendingCount(): Int = pendingCounter.get()

    companion object {
        // Five threads limit how many loads run at once across all RequestManager instances.
        private val sharedDispatcher by lazy { newFixedThreadPoolContext(5, "Request manager") }
    }
}
