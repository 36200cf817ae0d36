package rs.lib.mp.task

import rs.lib.core.ErrorLogger
import rs.lib.core.GlRunnable
import rs.lib.mp.event.Event

open class TaskEvent(type: String) : Event(type) {

    companion object Type {
        val startType = "start"
        val progressType = "progress"
        val errorType = "error"
        val finishType = "finish"
        val labelChangeType = "labelChange"
    }

    private var customTarget: Any? = null
    /**
     * The value is taken by value from the progress reported by this group.
     */
    var progress: Int = 0
    var totalProgress: Int = 0
    /**
     * While the count is above zero, the completion callback is held back. Each
     * completeAsyncResponse lowers the count by one.
     */
    var pendingAsyncResponseCount: Int = 0
    var completionCallback: GlRunnable? = null
    var errorCallback: ErrorCallback? = null
    var responseReady = false
        private set

    open val task: Task2
        get() = target as Task2

    // An explicitly assigned target takes precedence over the inherited one
    override var target: Any?
        get() = customTarget ?: super.target
        set(value) {
            customTarget = value
        }

    fun markResponseReady() {
        this.responseReady = true
    }

    fun completeAsyncResponse() {
        this.pendingAsyncResponseCount--
        if (this.pendingAsyncResponseCount < 0) {
            ErrorLogger.instance.recordException(IllegalStateException("this.pendingAsyncResponseCount=" + this.pendingAsyncResponseCount))
        }

        // The callback runs here only if dispatch has already completed. Otherwise
        // doDispatchComplete runs it. Whichever happens last triggers it.
        if (myIsDispatched && pendingAsyncResponseCount == 0 && this.completionCallback != null) {
            this.completionCallback!!.run()
        }
    }

    override fun doDispatchComplete() {
        if (completionCallback == null) {
            return
        }
        // If async responses are still pending, completeAsyncResponse runs the callback instead.
        if (pendingAsyncResponseCount == 0) {
            completionCallback!!.run()
        }
    }

    interface ErrorCallback {
        fun onComplete(resetError: Boolean, silent: Boolean)
    }
}
