/*
 * Manages child tasks, keeping active ones in pool and waiting successive ones in queue. add posts
 * to the thread controller and wraps a child in ThreadedTask unless the child's controller is
 * paused. Pool tasks start when the group starts or as soon as they join a running group. When a
 * child finishes, onChildFinish takes it out of pool and validatePool moves the next queued task
 * in; the group calls done when pool and queue are both empty. Child errors are passed on as the
 * group's own error event, and the answers to that event are posted back to the child's thread. In
 * watcher mode the group does not start children, removes finished ones, ignores their errors and
 * restarts itself when a task is added.
 */
package rs.lib.mp.task

import rs.lib.core.Debug2
import rs.lib.core.ErrorLogger
import rs.lib.core.GlRunnable
import rs.lib.core.Log2
import rs.lib.core.TimeUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.event.Signal
import rs.lib.mp.text.TextUtil

/**
 * Runs child tasks either in parallel or one after another and finishes when all of them are done.
 */
open class TaskGroup : Task2() {

    /**
     * When true, each addToPool call is logged.
     */
    var isDebugChildTracking = false
    /**
     * Dispatched only for pool tasks that are still running after start returns.
     */
    private val onNewTaskSignal: Signal<NewTask> = Signal()
    /**
     * Reset to zero in doStart and incremented each time a pooled child finishes.
     */
    private var finishedTaskCount = 0
    /**
     * Successive tasks waiting their turn; validatePool moves them into pool one at a time, and
     * only when pool is empty.
     */
    private var queue: MutableList<Task2> = ArrayList()
    /**
     * Tasks that are running or due to start, each with the group's listeners attached.
     */
    private var pool = mutableListOf<Task2>()
    /**
     * Flags for each child, keyed by its uniqueId; the only key used is "skipError". An entry is
     * dropped when the child finishes or is removed.
     */
    private var taskDataMap = HashMap<Int, HashMap<String, String>>()
    /**
     * A copy of pool taken in doStart; processStartQueue consumes it from the front.
     */
    private var startQueue: MutableList<Task2>? = null
    /**
     * True while doInit runs, so that addToPool does not start children then; doStart's start
     * queue starts them afterwards.
     */
    private var isInitializing = false
    private var isWatcher = false

    /**
     * A hook for subclasses that runs at start before the pool is snapshotted; the group may
     * finish during it.
     */
    protected open fun doInit() {
    }

    /**
     * Only checks membership: a child that starts while outside pool is logged.
     */
    private val onChildStart = object : Listener<Event> {
        
        
        override fun onEvent(e: Event?) {
            val task = (e as TaskEvent).task
            if (pool.indexOf(task) == -1) {
                ErrorLogger.instance.recordException(IllegalStateException("Task started, but it does not belong to myPool"))
            }
        }
    }

    /**
     * Every attach must be matched by removeActiveTaskListeners when the child finishes, is
     * removed or is cancelled.
     */
    private fun addActiveTaskListeners(task: Task2) {
        task.onStartSignal.add2(onChildStart)
        task.onProgressSignal.add2(onChildProgress)
        task.onLabelChangeSignal.add2(onChildLabelChange)
        task.onErrorSignal.add2(onChildError)
        task.onFinishSignal.add2(onChildFinish)
    }

    private val onChildProgress = object : Listener<Event> {
        
        
        override fun onEvent(e: Event?) {
            // Progress is recomputed after the frame only when tracing is on or the controller is
            // not busy, so progress events that arrive under load are dropped.
            if (Debug2.isTracing || !threadController.isBusy) {
                threadController.postAfterFrame {
                    if (isDisposed) {
                        ErrorLogger.instance.recordException(IllegalStateException("CompositeTask.onChildProgress(), task has been disposed already"))
                    } else {
                        updateProgress()
                    }
                }
            }
        }
    }

    private val onChildLabelChange = object : Listener<Event> {
        
        
        override fun onEvent(e: Event?) {
            threadController.postAfterFrame { updateLabel() }
        }
    }

    private val onChildError = object : Listener<Event> {
        
        override fun onEvent(e: Event?) {
            val childEvent = e as TaskEvent
            val task = childEvent.task
            val uin = task.uniqueId
            val map = taskDataMap[uin]
            var skipError = false
            if (map == null) {
                ErrorLogger.instance.recordException(IllegalStateException("CompositeTask.onChildError(), data is null, task=" + task))
            } else {
                // A child's error is skipped only when the child really has an error and was added
                // with skipError.
                skipError = task.error != null && map.containsKey("skipError")
            }
            if (skipError) {
                return
            }
            // The child's error event stays pending until the group's own error event is handled
            childEvent.pendingAsyncResponseCount = childEvent.pendingAsyncResponseCount + 1
            // On the group's thread the child's error becomes the group's error, and a new group
            // error event is dispatched.
            threadController.postAfterFrame {
                val errorEvent = TaskEvent(TaskEvent.errorType)
                errorEvent.target = this@TaskGroup
                error = task.error
                this@TaskGroup.errorEvent = errorEvent
                errorEvent.completionCallback = object : GlRunnable {
                    
                    
                    // Reads responseReady once the group's handlers are done, then copies it to
                    // the child's event and releases the count raised above, on the child's own
                    // thread.
                    override fun run() {
                        val responseReady = errorEvent.responseReady
                        task.threadController.postAfterFrame {
                            if (responseReady) {
                                childEvent.markResponseReady()
                            }
                            childEvent.completeAsyncResponse()
                        }
                    }
                }

                errorEvent.errorCallback = object : TaskEvent.ErrorCallback {
                    
                    
                    // A reset clears the group's error before forwarding; checkNotNull throws if
                    // the child's event has no errorCallback.
                    override fun onResult(resetError: Boolean, repeated: Boolean) {
                        if (resetError) {
                            error = null
                        }
                        task.threadController.postAfterFrame {
                            checkNotNull(childEvent.errorCallback).onResult(resetError, repeated)
                        }
                    }
                }

                onErrorSignal.dispatch(errorEvent)
            }
        }
    }

    private val onChildFinish = object : Listener<Event> {
        
        
        override fun onEvent(e: Event?) {
            val task = (e as TaskEvent).task
            threadController.postAfterFrame {
                // Listeners are detached and a watcher drops the child before the dispose check,
                // so that cleanup happens even on a disposed group.
                removeActiveTaskListeners(task)
                if (isWatcher) {
                    removeChild(task)
                }
                if (isDisposed) {
                    ErrorLogger.instance.recordException(IllegalStateException("CompositeTask.onChildFinish(), task has been disposed already"))
                    return@postAfterFrame
                }
                val uin = task.uniqueId
                val map = taskDataMap[uin]
                taskDataMap.remove(uin)
                val indexOf = pool.indexOf(task)
                if (indexOf == -1) {
                    // A child that is missing from pool after the group has finished is ignored
                    // quietly; in any other state it is logged.
                    if (isFinished) {
                        return@postAfterFrame
                    }
                    ErrorLogger.instance.setStringKey("task.name", task.name)
                    ErrorLogger.instance.setStringKey("name", name)
                    ErrorLogger.instance.setBooleanKey("cancelled", isCancelled)
                    ErrorLogger.instance.setBooleanKey("this.disposed", isDisposed)
                    ErrorLogger.instance.recordException(IllegalStateException("CompositeTask.onChildFinish(), task not found in pool"))
                    return@postAfterFrame
                }
                pool.removeAt(indexOf)
                finishedTaskCount = finishedTaskCount + 1
                if (isCancelled) {
                    return@postAfterFrame
                }
                val error = task.error
                // The map was read before its entry was removed, and this throws if the child
                // never had one.
                checkNotNull(map)
                // A child error finishes the whole group unless the child was added with skipError
                // or the group is a watcher.
                if (!map.containsKey("skipError") && !isWatcher && error != null) {
                    errorFinish(error)
                    return@postAfterFrame
                }
                validatePool()
                doChildFinish()
            }
        }
    }

    /**
     * A hook that runs after each child finishes without ending the group, once validatePool has
     * run.
     */
    open fun doChildFinish() {
    }

    // Starts the pooled tasks one by one, deferring between the starts
    private var processStartQueue: () -> Unit = lit@{
        // Each call takes one task and starts it unless the group is a watcher or the task has
        // already run; the call then reschedules itself until the list is empty. For example, with
        // three pooled tasks the first starts at once and the other two start on two later
        // deferred calls.
        val list = startQueue ?: return@lit
        if (list.size == 0) return@lit
        val task = list.removeAt(0)
        if (!isWatcher && !task.isRunning && !task.isFinished) {
            startPoolTask(task)
        }
        if (isFinished) return@lit
        if (list.size == 0) {
            validatePool()
        } else {
            if (isFinished) return@lit
            checkNotNull(TimeUtils.getClock()).deferrer.postToController(processStartQueue)
        }
    }

    /**
     * A task that finishes inside start is not reported on onNewTaskSignal.
     */
    private fun startPoolTask(task: Task2) {
        task.start()
        if (!task.isRunning) {
            return
        }
        val value = NewTask(task)
        onNewTaskSignal.dispatch(value)
    }

    /**
     * Throws on a disposed group. Listeners are detached only if the task was in pool; the
     * contains checks log any copy left behind, because remove takes out only the first
     * occurrence.
     */
    fun remove(task: Task2) {
        if (isDisposed) {
            throw IllegalStateException("the task is disposed, task=" + this)
        }
        removeChild(task)
        taskDataMap.remove(task.uniqueId)
        queue.remove(task)
        if (pool.remove(task)) {
            removeActiveTaskListeners(task)
        }
        if (pool.contains(task)) {
            ErrorLogger.instance.recordException(IllegalStateException("Pool contains task, this=" + this + ", task=" + task))
        }
        if (queue.contains(task)) {
            ErrorLogger.instance.recordException(IllegalStateException("Queue contains task, this=" + this + ", task=" + task))
        }
    }

    fun setWatcher(value: Boolean) {
        isWatcher = value
    }

    override fun toString(): String {
        val sb = StringBuilder("CompositeTask, name=")
        sb.append(name)

        if (pool.size == 0) {
            sb.append(", no children")
        } else {
            pool.forEach { task -> sb.append(TextUtil.indent("\nchild=$task")) }
        }
        return sb.toString()
    }

    fun add(task: Task2) {
        add(task, false)
    }

    /**
     * With no mode given, the child is added in parallel.
     */
    fun add(task: Task2, skipError: Boolean = false) {
        add(task, skipError, "parallel")
    }

    fun add(inputTask: Task2, skipError: Boolean, mode: String?) {
        // Runs after the frame. A finished non-watcher group logs the call and drops the task, and
        // a disposed group drops it without logging. In watcher mode the wrapping ThreadedTask is
        // started at once.
        threadController.postAfterFrame {
            if (isFinished && !isWatcher) {
                ErrorLogger.instance.setStringKey("this", toString())
                ErrorLogger.instance.recordException(IllegalStateException("CompositeTask is already finished"))
            } else {
                if (isDisposed) {
                    return@postAfterFrame
                }
                if (inputTask.threadController.isPaused) {
                    addThreadSafe(inputTask, skipError, mode)
                } else {
                    val threadedTask = ThreadedTask(inputTask, "CompositeTask.threadSwitch for " + inputTask.name)
                    if (isWatcher) {
                        threadedTask.setFlag(false)
                        threadedTask.start()
                    }
                    addThreadSafe(threadedTask, skipError, mode)
                }
            }
        }
    }

    /**
     * DEBUG_ALL_SUCCESSIVE overrides the mode. A null mode means successive, and any other string
     * is logged and rejected. Finished tasks are dropped without logging.
     */
    private fun addThreadSafe(task: Task2?, skipError: Boolean, mode: String?) {
        var mode = mode
        if (DEBUG_ALL_SUCCESSIVE) mode = "successive"
        if (task == null) {
            ErrorLogger.instance.recordException(IllegalStateException("CompositeTask.add(), task missing, task"))
            return
        }
        if (task.isFinished) {
            return
        }
        if (mode == null) mode = "successive"
        if (!(mode == "successive" || mode == "parallel")) {
            ErrorLogger.instance.recordException(IllegalStateException("CompositeTask.add(), unexpected mode: \"$mode\", task is not added."))
            return
        }
        addChild(task)

        val map = HashMap<String, String>()

        if (skipError) {
            map["skipError"] = "skipError"
        }

        taskDataMap[task.uniqueId] = map

        // Running or parallel tasks go straight to pool. A successive task goes to pool only when
        // pool is empty and otherwise waits in queue. For example, three successive adds to an
        // idle group put the first in pool and queue the other two.
        if (task.isRunning || mode == "parallel") {
            if (pool.indexOf(task) != -1) {
                ErrorLogger.instance.setStringKey("", task.toString())
                ErrorLogger.instance.setStringKey("this", toString())
                ErrorLogger.instance.recordException(IllegalStateException("CompositeTask.add(), task is added to the pool for the second time"))
            }
            addToPool(task)
        } else {
            if (mode == "successive") {
                if (pool.size == 0) {
                    addToPool(task)
                } else {
                    queue.add(task)
                }
            }
        }
        updateProgress()
        updateLabel()
        // An idle watcher restarts on each add and clears isFinished first so that start can run
        // again.
        if (isWatcher && !isRunning) {
            if (isFinished) {
                isFinished = false
            }
            start()
        }
        validatePool()
    }

    /**
     * Cancels any scheduled work first; finished tasks are logged and skipped.
     */
    private fun addToPool(task: Task2) {
        threadController.cancelScheduled()
        if (isDebugChildTracking) {
            Log2.log("addToPool(), task=" + task + ", this=" + this)
        }
        if (task.isFinished) {
            ErrorLogger.instance.recordException(IllegalStateException("task is finished: $task, skipped"))
            return
        }
        pool.add(task)
        addActiveTaskListeners(task)
        // A child starts here only when the group is running, is not a watcher, is not
        // initializing, and the child is not already running.
        if (isRunning && !isWatcher && !task.isRunning && !isInitializing) {
            startPoolTask(task)
        }
        updateProgress()
    }

    private fun removeActiveTaskListeners(task: Task2) {
        task.onStartSignal.remove2(onChildStart)
        task.onProgressSignal.remove2(onChildProgress)
        task.onLabelChangeSignal.remove2(onChildLabelChange)
        task.onErrorSignal.remove2(onChildError)
        task.onFinishSignal.remove2(onChildFinish)
    }

    /**
     * Uses the first non-null label in pool order; if every pooled label is null, the current
     * label is kept.
     */
    private fun updateLabel() {
        if (pool.size == 0) {
            label = null
        } else {
            for (i in pool.indices) {
                val s = pool[i].label
                if (s != null) {
                    label = s
                    return
                }
            }
        }
    }

    /**
     * Sums only children with non-zero totalUnits and units that are not NaN, with units truncated
     * to Int. For example, 3/10, 0/0 and 5/5 add up to 8/15.
     */
    private fun updateProgress() {
        if (pool.size == 0) {
            progress(0, 0)
            return
        }
        var progress = 0
        var totalProgress = 0
        pool.forEach { task ->
            if (!task.units.toFloat().isNaN() && task.totalUnits != 0) {
                progress += task.units.toInt()
                totalProgress += task.totalUnits
            }
        }
        progress(progress, totalProgress)
    }

    /**
     * Acts only when pool is empty. Finished or cancelled queued tasks are discarded through
     * remove; the first live one moves into pool, and when none is left the group calls done
     * unless it has already finished.
     */
    private fun validatePool() {
        threadController.cancelScheduled()
        if (pool.size == 0) {
            var task: Task2? = null
            while (queue.size != 0) {
                val queuedTask = queue.removeAt(0)
                if (queuedTask.isFinished || queuedTask.isCancelled) {
                    remove(queuedTask)
                } else {
                    task = queuedTask
                    break
                }
            }
            if (task == null) {
                if (!isFinished) {
                    done()
                }
                return
            }
            if (pool.indexOf(task) != -1) {
                ErrorLogger.instance.recordException(IllegalStateException("CompositeTask, task is added to the pool for the second time"))
            }
            if (isCancelled) {
                ErrorLogger.instance.recordException(IllegalStateException("TEMPORARY. CompositeTask cancelled. Do not start next task."))
                return
            }
            addToPool(task)
        }
    }

    /**
     * The group's own lists are cleared before the superclass disposes.
     */
    override fun doDispose() {
        pool.clear()
        queue.clear()
        taskDataMap.clear()
        super.doDispose()
    }

    /**
     * Listeners are detached before each cancel, so a cancelled child's finish does not come back
     * through onChildFinish.
     */
    override fun doCancel() {
        if (pool.size != 0) {
            val list = pool
            pool = ArrayList()
            list.forEach { task ->
                removeActiveTaskListeners(task)
                task.cancel()
            }
        }
        queue = ArrayList()
    }

    /**
     * A successful finish with children still in pool is only logged, and those children keep
     * running. After an error or cancel they are detached and cancelled. queue is reset only when
     * pool was not empty.
     */
    override fun doFinish(e: TaskEvent) {
        threadController.cancelScheduled()
        if (pool.size != 0) {
            if (error == null && !isCancelled) {
                ErrorLogger.instance.recordException(IllegalStateException("CompositeTask.doFinish(), successful finishing with running tasks"))
            } else {
                val list = pool
                pool = ArrayList()
                list.forEach { task ->
                    removeActiveTaskListeners(task)
                    task.cancel()
                }
            }
            if (pool.size != 0) {
                ErrorLogger.instance.recordException(IllegalStateException("CompositeTask.myPool.size() is not empty"))
            }
            queue = ArrayList()
        }
        updateProgress()
    }

    override fun doStart() {
        // A disposed group is logged but still goes on starting.
        if (isDisposed) {
            ErrorLogger.instance.setStringKey("this", this.toString())
            ErrorLogger.instance.setStringKey("name", name)
            ErrorLogger.instance.recordException(IllegalStateException("CompositeTask.doStart(), Task is already disposed"))
        }
        isInitializing = true
        doInit()
        isInitializing = false
        if (isFinished) return
        finishedTaskCount = 0
        updateProgress()
        updateLabel()
        if (isFinished) return
        val poolSize = pool.size
        // With nothing in pool or queue, the group finishes at once.
        if (poolSize == 0 && queue.size == 0) {
            done()
            return
        }
        val list = ArrayList<Task2>(pool.size)
        var i = 0
        val n = pool.size
        while (i < n) {
            list.add(i, pool[i])
            i++
        }
        startQueue = list
        // The first pooled task starts during this call, and the rest start on later deferred
        // calls.
        processStartQueue()
    }

    /**
     * Returns true if this task is needed or there are pooled or queued child tasks
     */
    override fun doNeed(): Boolean {
        return isNeed || pool.size != 0 || queue.size != 0
    }

    companion object {
        /**
         * A global switch for every group: when true, every add becomes successive, so tasks run
         * one at a time.
         */
        var DEBUG_ALL_SUCCESSIVE = false
    }
}
