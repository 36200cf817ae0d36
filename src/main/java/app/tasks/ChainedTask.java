/*
 * Wraps another task: starting this one subscribes to the other's error, finish and progress
 * signals, starts that task if it is not yet running and starts a timer. Whichever comes first
 * ends this task. If the other task finishes, its error is passed on unless finishOnError is set.
 * If the timer ticks first, any error is cleared, finished is set and signal fires. doFinish stops
 * the timer, unsubscribes, and cancels the other task when this one was cancelled.
 */
package app.tasks;

import app.events.Signal;
import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.time.Timer;

/**
 * Runs another task and follows its progress, errors and finish.
 * Finishes early when the timer ticks.
 */
public class ChainedTask extends Task2 {

    private final Task2 task;
    /**
     * When set, finishes at once if the chained task isn't already running.
     */
    public boolean waitForRunning = false;
    /**
     * When set, an error of the chained task finishes this task without error.
     */
    public boolean finishOnError = false;
    private Listener<Event> progressListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Mirrors the chained task's unit counts as this task's progress.
            progress(task.getUnits(), task.getTotalUnits());
        }
    };

    private Listener<Event> errorListener = event -> {
        retranslateOnError((TaskEvent) event);
    };

    private Listener<Event> finishListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            // A cancelled chained task leaves this one to end through the timer or an outside
            // cancel.
            if (task.isCancelled())
                return;

            RsError error = task.getError();
            if (error != null) {
                if (finishOnError) {
                    done();
                }
                else {
                    errorFinish(error);
                }
            }
            else {
                done();
            }
        }
    };

    private Timer ticker;
    public Signal signal = new Signal();
    public boolean finished = false;
    private Listener<Event> doneListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            setError(null);
            setErrorEvent(null);
            finished = true;
            signal.dispatch(null);
            done();
        }
    };

    public ChainedTask(long expectTimeMs, Task2 task) {
        // The tick listener is attached here, but the timer only starts at the end of doStart.
        ticker = new Timer(expectTimeMs, 1);
        ticker.getTickEvent().add(doneListener);
        this.task = task;
    }

    @Override
    protected void doFinish(TaskEvent event) {
        ticker.stop();
        ticker.getTickEvent().remove(doneListener);

        if (task == null) return;

        task.onErrorSignal.remove(errorListener);
        task.onFinishSignal.remove(finishListener);
        task.onProgressSignal.remove(progressListener);

        // Only a cancel of this task reaches the chained one, and only while that task has not
        // finished.
        if (isCancelled() && !task.isFinished()) {
            task.cancel();
        }
    }

    @Override
    protected void doStart() {

        if (task == null) {
            done();
            return;
        }

        if (waitForRunning && (!task.isRunning())) {
            done();
            return;
        }

        task.onErrorSignal.add(errorListener);
        task.onFinishSignal.add(finishListener);
        task.onProgressSignal.add(progressListener);

        // A chained task that is already running is joined, not restarted.
        if (!task.isRunning()) {
            task.start();
        }

        ticker.start();
    }
}
