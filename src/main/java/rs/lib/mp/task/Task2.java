/*
 * Base for tasks bound to the thread controller that RsSystem reports at construction. start()
 * calls doStart() when getNeed() allows it, and the work later ends through done(), errorFinish()
 * or cancel(), all of which lead into finish(). finish() clears the running flag, runs doFinish()
 * only for needed tasks, then passes the same finish event to onFinishCallback and onFinishSignal.
 * Errors either finish the task or go out as an error event whose retry callback can call retry(),
 * which reopens the run and hands over to doRetry(). Because finish and dispose can happen inside
 * start(), isInsideStart and isDisposePending order the start signal and disposal around it.
 */
package rs.lib.mp.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;
import rs.lib.core.RsError;
import rs.lib.mp.RsRunnable;
import rs.lib.mp.RsSystem;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * <p>Generic UI-threaded task that can abort itself, retry itself, report error, progress and success status, can establish parent-child relationship.</p>
 */
public abstract class Task2 {
    // name of parallel sub-task group type
    public final static String PARALLEL = "parallel";
    // name of successive sub-task group type
    public final static String SUCCESSIVE = "successive";

    public static final Companion Companion = new Companion();

    /**
     * Set by addChild on the parent; cleared by removeChild or disposal.
     */
    private Task2 parent;

    private boolean progressable = true;
    private boolean userCanCancel;

    /**
     * Called from finish() after doFinish() and before onFinishSignal listeners, with the same
     * event; null means no callback.
     */
    public FinishCallback onFinishCallback;

    /**
     * Last values passed to progress(); the setters store them without dispatching anything.
     */
    private int units;
    private int totalUnits;
    /**
     * Time of the latest start(); finish() subtracts it for the benchmark log.
     */
    private long startMs;
    private String label;

    private RsError error;
    private boolean isCancelled;
    /**
     * Tells whether the task is needed.
     * Set at 'start()' time.
     */
    private boolean isNeed = true;
    /**
     * Set by finish() and cleared by start() and retry(); finish() and done() report and return
     * when it is already true.
     */
    private boolean isFinished;
    /**
     * Starts as hashCode() and can be replaced through setUin; getUin and getUniqueId return the
     * same value.
     */
    private int uin;
    private String name;
    /**
     * Global switch: when true, every start() logs the task and every finish() logs the
     * milliseconds elapsed since startMs.
     */
    public static boolean BENCH_ALL_TASKS_TIME;
    private boolean isDisposed;
    /**
     * Set when dispose() runs inside start(); start() performs the disposal after its own steps.
     */
    private boolean isDisposePending;

    /**
     * If true, an error is reported through onErrorSignal and the task may be retried, otherwise the task finishes.
     */
    private boolean userCanRetryAfterError;

    /**
     * Latest error event built by processError or retranslateOnError; retry() clears it.
     */
    private TaskEvent errorEvent;

    /**
     * Shared by error events from processError and by every finish event: a retry request calls
     * retry(force) unless no error is recorded, in which case it only logs; a refusal finishes the
     * task.
     */
    private final TaskEvent.ErrorCallback errorRetryCallback = new TaskEvent.ErrorCallback() {
        @Override
        public void onResult(boolean retry, boolean force) {
            if (retry) {
                if (getError() == null) {
                    Log2.log("Task.retry() skipped, task=" + Task2.this);
                    return;
                }
                retry(force);
            } else {
                finish();
            }
        }
    };

    /**
     * Created in the constructor so that its stack trace shows where the task was built; it is
     * never thrown here.
     */
    private Exception constructionStack;

    private final List<Task2> children;
    private Controller threadController;

    /**
     * In general onErrorSignal means, current task has gone to error state.
     */
    public Signal<Event> onErrorSignal;

    public Signal<Event> onStartSignal;

    /**
     * Progress signal
     */
    public Signal<Event> onProgressSignal;

    /**
     * Signal for label change
     */
    public Signal<Event> onLabelChangeSignal;

    /**
     * Dispatched even if there is no need.
     */
    public Signal<Event> onFinishSignal;

    private boolean isRunning;
    private boolean isInsideStart;

    protected final boolean isDisposed() {
        return this.isDisposed;
    }

    public final boolean getUserCanCancel() {
        return this.userCanCancel;
    }

    public final void setUserCanCancel(boolean userCanCancel) {
        this.userCanCancel = userCanCancel;
    }

    public final boolean getUserCanRetryAfterError() {
        return this.userCanRetryAfterError;
    }

    public final void setUserCanRetryAfterError(boolean userCanRetryAfterError) {
        this.userCanRetryAfterError = userCanRetryAfterError;
    }

    public final boolean getProgressable() {
        return this.progressable;
    }

    public final void setProgressable(boolean progressable) {
        this.progressable = progressable;
    }

    /**
     * Dispatches a label change event on every call, even when the value is unchanged.
     */
    public final void setLabel(String label) {
        this.label = label;
        TaskEvent event = new TaskEvent(TaskEvent.EventKind.getLabelChange());
        event.setTarget(this);
        onLabelChangeSignal.dispatch(event);
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * A task that is running or was never started is not a success.
     */
    public final boolean isSuccess() {
        return this.isFinished && error == null && !isCancelled;
    }


    private final void processError(Exception exception) {
        // Without retry allowed, the task finishes at once and no error event is sent.
        if (!userCanRetryAfterError) {
            finish();
            return;
        }
        // With no error listeners, the task finishes now, yet the event below is still built and
        // dispatched; if its completion runs, isRunning is already false, so it does not finish
        // again.
        if (!onErrorSignal.hasListeners()) {
            finish();
        }
        final TaskEvent errorEvent = new TaskEvent(TaskEvent.EventKind.getError());
        // By default, completion finishes the task; a listener that prevents the default keeps it
        // in the error state.
        errorEvent.setOnComplete(new RsRunnable() {
            @Override
            public void run() {
                if (errorEvent.isDefaultPrevented()) {
                    return;
                }
                if (!isRunning()) return;
                finish();
            }
        });
        errorEvent.setTarget(this);
        errorEvent.setRetryCallback(this.errorRetryCallback);
        this.errorEvent = errorEvent;

        onErrorSignal.dispatch(errorEvent);
    }

    /**
     * While running, returns the value frozen by start(); otherwise it asks doNeed().
     */
    public final boolean getNeed() {
        return this.isRunning ? this.isNeed : this.doNeed();
    }

    /**
     * Returning false makes start() skip doStart() and finish at once, and finish() then skips
     * doFinish().
     */
    protected boolean doNeed() {
        return true;
    }

    /**
     * Returns the unique id, by default the instance hash code.
     */
    public final int getUin() {
        return uin;
    }

    public final int getUniqueId() {
        return uin;
    }

    protected final void setUin(int value) {
        this.uin = value;
    }

    public final int getUnits() {
        return this.units;
    }

    protected final void setUnits(int value) {
        this.units = value;
    }

    public final int getTotalUnits() {
        return this.totalUnits;
    }

    protected final void setTotalUnits(int value) {
        this.totalUnits = value;
    }

    public final long getStartMs() {
        return this.startMs;
    }

    public final boolean isStarted() {
        return this.isRunning || this.isFinished;
    }

    public final boolean isRunning() {
        return this.isRunning;
    }

    protected final void setRunning(boolean value) {
        this.isRunning = value;
    }

    public final boolean isFinished() {
        return this.isFinished;
    }

    protected final void setFinished(boolean value) {
        this.isFinished = value;
    }

    public final RsError getError() {
        return this.error;
    }

    protected final void setError(RsError value) {
        this.error = value;
    }

    protected final void setCancelled(boolean value) {
        this.isCancelled = value;
    }

    public final TaskEvent getErrorEvent() {
        return this.errorEvent;
    }

    protected final void setErrorEvent(TaskEvent value) {
        this.errorEvent = value;
    }

    protected final boolean isNeed() {
        return this.isNeed;
    }

    protected final void setNeed(boolean value) {
        this.isNeed = value;
    }

    public final List<Task2> getChildren() {
        return this.children;
    }

    public final Task2 getParent() {
        return this.parent;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String value) {
        this.name = value;
    }

    public final Controller getThreadController() {
        return this.threadController;
    }

    protected final void setThreadController(Controller value) {
        this.threadController = value;
    }

    public final Exception getConstructionStack() {
        return this.constructionStack;
    }

    public final void setConstructionStack(Exception value) {
        this.constructionStack = value;
    }

    /**
     * Throws IllegalStateException when RsSystem has no thread controller, so tasks can only be
     * built where one is set.
     */
    public Task2() {
        Controller controller = RsSystem.getThreadController();
        if (controller == null) {
            throw new IllegalStateException("Required value was null.".toString());
        } else {
            this.threadController = controller;
            this.children = new ArrayList<>();
            this.uin = this.hashCode();
            this.onErrorSignal = new Signal<>(false, 1, null);
            this.onStartSignal = new Signal<>(false, 1, null);
            this.onProgressSignal = new Signal<>(false, 1, null);
            this.onLabelChangeSignal = new Signal<>(false, 1, null);
            this.onFinishSignal = new Signal<>(false, 1, null);
            this.constructionStack = new Exception();
        }
    }

    protected void log(String message, Object... args) {
    }

    /**
     * Abstract. The user must override doStart() to support starting the task.
     */
    protected abstract void doStart();

    /**
     * Called by cancel() while the task is running.
     */
    protected void doCancel() {
    }


    /**
     * Called once when the task is disposed.
     * From the inside of doDispose() you must null all local references and remove all listeners.
     */
    protected void doDispose() {
    }

    /**
     * Called from finish() when the task is needed.
     * @param e finish event
     */
    protected void doFinish(TaskEvent e) {
    }

    /**
     * Final and empty, so subclasses get no progress hook; only onProgressSignal reports progress.
     */
    protected final void doProgress(float progress, float total) {
    }


    /**
     * The error stays set, so any finish that follows leaves isSuccess() false.
     */
    public final void errorFinish(RsError error) {
        this.error = error;
        this.processError(error);
    }

    /**
     * Redefine this function to support retry capability.
     * @param force
     */
    protected void doRetry(boolean force) {
    }

    public final boolean hasName() {
        return name != null;
    }

    /**
     * Appends without checking for duplicates and without detaching the task from an earlier
     * parent.
     */
    public final void addChild(Task2 task) {
        children.add(task);
        task.parent = this;
    }

    /**
     * A task that is not in the list is reported, but its parent link is still cleared.
     */
    public final void removeChild(Task2 client) {
        if (client == null) return;
        if (!children.remove(client)) {
            ErrorLogger.ErrorLog.report(new IllegalStateException("child not found, parent=" + this + ", child=" + client));
        }
        client.parent = null;
    }

    protected final void setDisposed(boolean isDisposed) {
        this.isDisposed = isDisposed;
    }

    /**
     * A second disposal throws only when Debug2 is enabled; otherwise doDispose() runs again.
     * Clearing the list leaves each child's parent field pointing here.
     */
    private final void disposeImpl() {
        if (isDisposed && Debug2.enabled) throw new RuntimeException("task is already disposed, this=" + this);
        isDisposed = true;
        doDispose();

        children.clear();
        parent = null;
    }

    /**
     * Cancels the task if it is running, then disposes it.
     * When called from inside start(), the disposal is postponed until start() ends.
     * Redefine doDispose() to help Task dispose() itself properly.
     */
    public final void dispose() {
        // A running task is cancelled first, so doCancel() and finish() run before doDispose().
        if (isRunning) {
            cancel();
        }

        if (isInsideStart) {
            // cancel() call started from inside start() causes nested finish(),
            // which causes nested dispose(),
            // these disposes should not be performed because we're inside
            // start()
            isDisposePending = true;

            return;
        }

        disposeImpl();
    }

    public final void start() {
        threadController.cancelScheduled();

        if (BENCH_ALL_TASKS_TIME) {
            Log2.log("Task.start(), " + this);
        }

        this.startMs = RsSystem.getTimeMs();

        // Clears the outcome of an earlier run so that a finished task can be started again.
        error = null;
        isCancelled = false;
        if (isFinished) {
            isFinished = false;
        }


        // getNeed() is read before isRunning is set, so it consults doNeed(); the result holds for
        // the rest of the run.
        boolean need = getNeed();
        isNeed = need;
        isRunning = true;
        isInsideStart = true;
        if (need) {
            doStart();
        }

        // Fires only if doStart() left the task running; if doStart() finished it synchronously,
        // finish() has already sent the start signal ahead of the finish signal.
        if(isRunning) {
            TaskEvent event = new TaskEvent(TaskEvent.EventKind.getStart());
            event.setTarget(this);
            onStartSignal.dispatch(event);
        }

        isInsideStart = false;

        // An unneeded task finishes here, after its start signal, with isNeed false so doFinish()
        // is skipped.
        if (!isNeed) {
            finish();
        }

        if (isDisposePending) {
            // dispose()---cancel()---finish() was called from the inside of start()
            // now both start() and finish() were finished, it is safe to perform actual dispose
            disposeImpl();
        }
    }

    /**
     * Cancels the task and finishes it if it is running.
     */
    public final void cancel() {
        threadController.cancelScheduled();

        // Repeated calls return here; start() clears the flag for the next run.
        if (isCancelled) {
            return;
        }

        isCancelled = true;

        // A task that is not running only gets the flag, which later lets finish() proceed without
        // its not-started report.
        if (!isRunning) return;

        // doCancel() runs before finish(), so the subclass can stop its work before finish
        // listeners run.
        doCancel();
        finish();
    }

    /**
     * @param units      current progress
     * @param totalUnits progress max value
     */
    public final void progress(int units, int totalUnits) {
        // Example: progress(3, 10) stores 3 and 10 and sends an event carrying those values; no
        // ratio is computed.
        this.units = units;
        this.totalUnits = totalUnits;
        this.doProgress((float) units, (float) totalUnits);
        TaskEvent event = new TaskEvent(TaskEvent.EventKind.getProgress());
        event.setTarget(this);
        event.setUnits(units);
        event.setTotalUnits(totalUnits);
        onProgressSignal.dispatch(event);
    }

    /**
     * Successful completion; reports an unexpected call when the task is already finished or cancelled.
     */
    public final void done() {
        // The error is cleared before the checks, even when the call is then rejected.
        error = null;
        if (isFinished) {
            ErrorLogger.ErrorLog.report(new IllegalStateException("Task.done() skipped because of isFinished==true, task=" + this));
            return;
        }
        // A cancelled task is reported but still finished; finish() accepts it because isCancelled
        // is set.
        if (isCancelled) {
            ErrorLogger.ErrorLog.report(new IllegalStateException("Task.done(), unexpected call, the task is already cancelled, task: "
                    + toString()));
        }
        finish();
    }

    protected final void finish() {
        if (isFinished) {
            ErrorLogger.ErrorLog.report(new IllegalStateException("Task.finish(), already finished, name=" + name));
            return;
        }

        // During start(), the start signal is sent here so that listeners see start before finish;
        // start() then skips its own dispatch because isRunning is false.
        if(isInsideStart) {
            TaskEvent event = new TaskEvent(TaskEvent.EventKind.getStart());
            event.setTarget(this);
            onStartSignal.dispatch(event);
        }

        // Set before the started check, so a rejected finish still leaves the flag true.
        isFinished = true;

        // Finishing without running is accepted only for a cancelled task, for example cancel()
        // before start() followed by done().
        if (!isRunning) {
            if (!isCancelled) {
                ErrorLogger.ErrorLog.report(new IllegalStateException("Task.finish(), Task has not been started or started for the second time, name=" + name));
                return;
            }
        }

        isRunning = false;

        TaskEvent event = new TaskEvent(TaskEvent.EventKind.getFinish());
        event.setTarget(this);
        // Finish listeners can request a retry through this callback; it reopens the run only if
        // an error is recorded.
        event.setRetryCallback(errorRetryCallback);
        // Only the doFinish() hook depends on need; the callback and signal below fire in every
        // case.
        if (isNeed) {
            doFinish(event);
        }

        // Example: a task started at 1000 ms and finished at 1250 ms logs time=250.
        if (BENCH_ALL_TASKS_TIME) {
            long startTime = RsSystem.getTimeMs();
            Log2.log("Task.finish() " + this + ", time=" + (startTime - this.startMs));
        }

        FinishCallback onFinishCallback = this.onFinishCallback;
        if (onFinishCallback != null) onFinishCallback.onFinish(event);

        onFinishSignal.dispatch(event);

    }

    public final boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Resets the error state and calls doRetry().
     *
     * @param force
     */
    public final void retry(boolean force) {
        // Returns to a running state without start(): startMs, isNeed and isCancelled keep their
        // earlier values, and no start signal is sent.
        error = null;
        errorEvent = null;
        isRunning = true;
        isFinished = false;

        doRetry(force);
    }

    @Override
    public String toString() {
        String name = this.name;
        return name == null ? super.toString() : name;
    }

    /**
     * The child's error becomes this task's error; retry requests on the new event go to the child
     * event's callback, and completing the new event completes the child event.
     */
    protected final void retranslateOnError(TaskEvent childEvent) {
        // Counts how many times the child event has been passed upward; for example, 0 becomes 1.
        childEvent.setRetranslateCount(childEvent.getRetranslateCount() + 1);
        TaskEvent errorEvent = new TaskEvent(TaskEvent.EventKind.getError());

        // Throws if the child event has no task; only the error reference is copied.
        this.error = childEvent.getTask().error;
        this.errorEvent = errorEvent;

        errorEvent.setTarget(this);
        errorEvent.setRetryCallback(new ErrorRetryForwarder(childEvent));
        errorEvent.setOnComplete(new ChildErrorHandler(errorEvent, childEvent));

        this.onErrorSignal.dispatch(errorEvent);
    }

    public static final class Companion {
        private Companion() {
        }

    }

    public interface FinishCallback {
        void onFinish(TaskEvent e);
    }
}
