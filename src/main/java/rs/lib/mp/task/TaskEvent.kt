/*
 * An event for a task's life cycle that also tracks answers from its listeners. A listener raises
 * pendingAsyncResponseCount to hold the event open and later calls completeAsyncResponse.
 * completionCallback runs once the count is zero: from doDispatchComplete if nothing is pending
 * when dispatch ends, otherwise from the completeAsyncResponse call that brings the count back to
 * zero. Several members are aliases over the same fields: units, totalUnits, retryCallback,
 * retranslateCount, preventDefault and complete.
 */
package rs.lib.mp.task

import rs.lib.core.ErrorLogger
import rs.lib.core.GlRunnable
import rs.lib.mp.event.Event

open class TaskEvent(type: String) : Event(type) {

    /**
     * Holds the event type strings; EventKind exposes the same strings as static getters for Java
     * callers.
     */
    companion object Type {
        val startType = "start"
        val progressType = "progress"
        val errorType = "error"
        val finishType = "finish"
        val labelChangeType = "labelChange"

        fun launchType() = "launch"
    }

    private var customTarget: Any? = null
    var progress: Int = 0
    var totalProgress: Int = 0
    /**
     * Number of listeners that still owe an answer; completionCallback waits until this returns to
     * zero.
     */
    var pendingAsyncResponseCount: Int = 0
    var completionCallback: GlRunnable? = null
    var errorCallback: ErrorCallback? = null
    /**
     * Only markResponseReady sets this, and nothing in this class clears it again.
     */
    var responseReady = false
        private set

    /**
     * Casts the current target, so it throws ClassCastException when the target is not a Task2.
     */
    open val task: Task2
        get() = target as Task2

    // An explicitly assigned target takes precedence over the inherited one
    override fun getTarget(): Any? = customTarget ?: super.getTarget()

    /**
     * The value is stored only locally and never passed to the superclass, so setting null makes
     * getTarget fall back to the inherited target again.
     */
    override fun setTarget(value: Any?) {
        customTarget = value
    }

    fun markResponseReady() {
        this.responseReady = true
    }

    /**
     * Going below zero is logged but processing continues. The callback fires only at exactly zero
     * after dispatch. For example, two listeners raise the count to 2; the first call leaves 1 and
     * nothing runs, and the second reaches 0 and runs completionCallback.
     */
    fun completeAsyncResponse() {
        this.pendingAsyncResponseCount--
        if (this.pendingAsyncResponseCount < 0) {
            ErrorLogger.instance.recordException(IllegalStateException("this.pendingAsyncResponseCount=" + this.pendingAsyncResponseCount))
        }

        if (myIsDispatched && pendingAsyncResponseCount == 0 && this.completionCallback != null) {
            this.completionCallback!!.run()
        }
    }

    /**
     * If responses are still pending at the end of dispatch, the callback is left for the final
     * completeAsyncResponse call.
     */
    override fun doDispatchComplete() {
        if (completionCallback == null) {
            return
        }
        if (pendingAsyncResponseCount == 0) {
            completionCallback!!.run()
        }
    }

    /**
     * Same as markResponseReady: the listener answers later, so the task waits instead of finishing.
     */
    fun preventDefault() {
        markResponseReady()
    }

    fun isDefaultPrevented(): Boolean = responseReady

    fun complete() {
        completeAsyncResponse()
    }

    fun setOnComplete(callback: GlRunnable?) {
        completionCallback = callback
    }

    var retryCallback: ErrorCallback?
        get() = errorCallback
        set(value) {
            errorCallback = value
        }

    /**
     * units and totalUnits read and write progress and totalProgress directly.
     */
    var units: Int
        get() = progress
        set(value) {
            progress = value
        }

    var totalUnits: Int
        get() = totalProgress
        set(value) {
            totalProgress = value
        }

    /**
     * Each parent that passes this error on holds it as one more pending response.
     */
    var retranslateCount: Int
        get() = pendingAsyncResponseCount
        set(value) {
            pendingAsyncResponseCount = value
        }

    object EventKind {
        @JvmStatic
        fun getStart() = startType

        @JvmStatic
        fun getProgress() = progressType

        @JvmStatic
        fun getError() = errorType

        @JvmStatic
        fun getFinish() = finishType

        @JvmStatic
        fun getLabelChange() = labelChangeType
    }

    interface ErrorCallback {
        fun onResult(resetError: Boolean, silent: Boolean)
    }
}
