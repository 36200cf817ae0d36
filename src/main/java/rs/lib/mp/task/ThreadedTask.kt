/*
 * Runs a target task, a builder-made task or a plain procedure on another thread controller, and
 * mirrors its outcome on this task's own controller. doStart posts to the target controller. There
 * it either runs the procedure and posts done() back, or gets or builds the target task and
 * attaches four listeners to its signals. Each listener posts back to this task's threadController
 * to repeat start, progress, error or finish here. doFinish detaches those listeners on the target
 * side and clears targetThreadController, so a finished wrapper cannot be started again.
 */
package rs.lib.mp.task

import rs.lib.core.ErrorLogger
import rs.lib.core.GlRunnable
import rs.lib.mp.Procedure
import rs.lib.mp.dispatch.Controller
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener

/**
 * Runs a task on a target thread controller and relays its start, progress, errors and finish
 * to the thread controller of this task.
 *
 * Options:
 * - Runnable task
 * - task with accompanying Taskbuilder
 *
 */
class ThreadedTask : Task2 {

    /**
     * Target task
     */
    private var task: Task2? = null
    /**
     * Set by every constructor and cleared by doFinish; doStart throws if it is null.
     */
    private var targetThreadController: Controller? = null
    /**
     * When set, doStart runs it and finishes this task with done(); no target task or listeners
     * are involved.
     */
    private var targetRunnable: Procedure? = null
    /**
     * Used inside doStart on the target controller; task must still be null at that point,
     * otherwise doStart throws.
     */
    private var targetTaskBuilder: TaskBuilder? = null
    /**
     * These listener instances are kept as fields so doFinish can remove exactly the objects
     * doStart added.
     */
    private val startListener = StartListener()
    private val progressListener = ProgressListener()
    private val errorListener = ErrorListener()
    private val finishListener = FinishListener()


    constructor(targetThreadController: Controller, targetTaskBuilder: TaskBuilder) {
        this.targetThreadController = targetThreadController
        this.targetTaskBuilder = targetTaskBuilder
    }

    /**
     * Runnable
     */
    constructor(targetThreadController: Controller, runnable: Procedure) {
        this.targetThreadController = targetThreadController
        this.targetRunnable = runnable
    }

    constructor(target: Task2, name: String) : this(target) {
        this.setName(name)
    }

    /**
     * The target controller is taken from the task itself; a task without one makes construction
     * throw.
     */
    constructor(task: Task2?) {
        if (task == null) {
            throw RuntimeException("target is null")
        }
        this.task = task
        this.targetThreadController = task.threadController ?: throw IllegalStateException("myTargetThreadController is null")
    }

    fun getTask(): Task2? {
        return task
    }

    fun setFlag(b: Boolean) {
    }

    /**
     * With the builder constructor, task stays null until doStart has run on the target side, so a
     * cancel before that posts nothing.
     */
    override fun doCancel() {
        if (task == null) return
        targetThreadController!!.postAfterFrame {
            // A target that is not running, whether not yet started or already done, is left
            // untouched.
            if (!task!!.isRunning()) return@postAfterFrame
            task!!.cancel()
        }
    }

    override fun doFinish(e: TaskEvent) {
        if (targetThreadController == null) {
            throw RuntimeException("myTargetThreadController is null, myTarget=" + task!!)
        }
        // The removal runs on the target controller because the signals belong to the target side.
        // The field is nulled only after this call has used it.
        targetThreadController!!.postDeferred {
            if (task == null) return@postDeferred
            task!!.onStartSignal.remove(startListener)
            task!!.onProgressSignal.remove(progressListener)
            task!!.onErrorSignal.remove(errorListener)
            task!!.onFinishSignal.remove(finishListener)
        }
        targetThreadController = null
    }

    override fun doStart() {
        if (isFinished()) {
            throw IllegalStateException("Already finished")
        }
        if (targetThreadController == null) {
            ErrorLogger.ErrorLog.log("running", isRunning())
            ErrorLogger.ErrorLog.log("finished", isFinished())
            ErrorLogger.ErrorLog.log("name", getName())
            throw IllegalStateException("myTargetThreadController is null")
        }
        targetThreadController!!.postAfterFrame {
            // this task's own thread controller is disposed
            if (threadController.isDisposed()) {
                cancel()
                return@postAfterFrame
            }
            if (isCancelled()) return@postAfterFrame
            // The procedure runs synchronously on the target controller. The isRunning check keeps
            // done() from finishing a wrapper that was cancelled in the meantime.
            if (targetRunnable != null) {
                targetRunnable!!.run()
                threadController.postDeferred {
                    if (!isRunning()) return@postDeferred
                    done()
                }
                return@postAfterFrame
            }
            if (targetTaskBuilder != null) {
                if (task != null) {
                    throw IllegalStateException("myTarget is not null")
                }
                task = targetTaskBuilder!!.build()
            }

            if (task == null) throw NullPointerException("target is null")
            val target = task!!
            // A target that has already finished fires no more signals, so its outcome is copied
            // directly. Cancellation is checked first, then the error, and otherwise done().
            if (target.isFinished()) {
                threadController.postDeferred {
                    if (!isRunning()) return@postDeferred
                    if (target.isCancelled()) {
                        cancel()
                        return@postDeferred
                    }
                    val myError = getTask()!!.getError()
                    if (myError != null) {
                        errorFinish(myError)
                        return@postDeferred
                    }

                    done()
                }
            } else {
                // Listeners are attached before start() so the target's first signals are not
                // missed.
                target.onStartSignal.add(startListener)
                target.onProgressSignal.add(progressListener)
                target.onErrorSignal.add(errorListener)
                target.onFinishSignal.add(finishListener)
                // A target that is already running is only observed, not started again.
                if (!target.isRunning()) {
                    target.start()
                }
            }
        }
    }


    /**
     * Starts this task when the target task starts.
     */
    private inner class StartListener : Listener<Event> {
        override fun onEvent(event: Event?) {
            if (threadController.isDisposed()) return
            threadController.postAfterFrame {
                if (isFinished()) return@postAfterFrame
                // Starts the wrapper when the target has started but the wrapper is not running. A
                // finished wrapper is never restarted.
                if (!isRunning()) {
                    this@ThreadedTask.start()
                }
            }
        }
    }


    private inner class ProgressListener : Listener<Event> {

        override fun onEvent(protoEvent: Event?) {
            // The cast assumes the progress signal always carries a TaskEvent.
            val event = protoEvent as TaskEvent
            if (threadController.isDisposed()) return
            threadController.postAfterFrame {
                if (!isRunning()) return@postAfterFrame
                progress(event.units, event.totalUnits)
            }
        }
    }

    /**
     * Re-dispatches the target's error on this task and passes the client's answer back
     * to the target's thread controller.
     */
    private inner class ErrorListener : Listener<Event> {
        override fun onEvent(protoEvent: Event?) {
            val event = protoEvent as TaskEvent?
            if (threadController.isDisposed()) return
            // The target event's pending count is raised before posting. completeAsyncResponse in
            // the completion callback later lowers it on the target's controller.
            event!!.pendingAsyncResponseCount++
            threadController.postAfterFrame {
                val taskEvent = TaskEvent(TaskEvent.EventKind.getError())
                taskEvent.setTarget(this@ThreadedTask)
                // The target's error is copied onto this task before this task's error signal is
                // dispatched.
                this@ThreadedTask.setError(getTask()!!.getError())

                this@ThreadedTask.errorEvent = taskEvent
                taskEvent.completionCallback = object : GlRunnable {
                    override fun run() {
                        // responseReady is read on this side, then reported to the original event
                        // on the target's controller.
                        val handled = taskEvent.responseReady
                        getTask()!!.threadController.postAfterFrame {
                            if (handled) event.markResponseReady()
                            event.completeAsyncResponse()
                        }
                    }
                }
                taskEvent.errorCallback = object : TaskEvent.ErrorCallback {
                    override fun onResult(resetError: Boolean, retry: Boolean) {
                        // resetError clears this task's copy at once. The answer is then forwarded
                        // on the target's controller to the original event's errorCallback, which
                        // must be non-null.
                        if (resetError) this@ThreadedTask.setError(null)
                        getTask()!!.threadController.postAfterFrame {
                            event.errorCallback!!.onResult(resetError, retry)
                        }
                    }
                }
                this@ThreadedTask.onErrorSignal.dispatch(taskEvent)
            }
        }
    }

    private inner class FinishListener : Listener<Event> {
        override fun onEvent(event: Event?) {
            if (threadController.isDisposed()) return
            threadController.postAfterFrame {
                if (!isRunning()) return@postAfterFrame
                // Uses the same decision order as the already-finished branch of doStart:
                // cancelled, then error, then done().
                if (task!!.isCancelled()) {
                    cancel()
                    return@postAfterFrame
                }
                val myError = getTask()!!.getError()
                if (myError != null) {
                    errorFinish(myError)
                    return@postAfterFrame
                }

                done()
            }
        }
    }

    /**
     * Returns the same field as getTask.
     */
    fun getTarget(): Task2? = task
}
