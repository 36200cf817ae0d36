/*
 * Wraps a target task. It listens for the target's finish from the moment this task starts, and it
 * starts the target through startTarget, either directly or after a delayed post on the thread
 * controller. The finish listener maps the target's outcome onto this task, checking cancel before
 * error, and doFinish detaches it.
 */
package app.core.task;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

/**
 * Starts a target task after a delay and ends the way the target ends (done, error or cancel).
 * With delayEnabled false, or a delay of 0, the target starts at once. Cancelling this task
 * before the target has finished cancels the target too.
 */
public class DelayTask extends Task2 {
    private final long delayMs;
    private final Task2 target;
    public boolean delayEnabled = true;

    private final Listener<Event> onTargetFinish = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (!isRunning()) return;
            if (target.isCancelled()) {
                cancel();
                return;
            }
            if (target.getError() != null) {
                errorFinish(target.getError());
                return;
            }
            done();
        }
    };

    public DelayTask(long delayMs, Task2 target) {
        this.delayMs = delayMs;
        this.target = target;
    }

    @Override
    protected void doStart() {
        // The listener is added before the target starts, so a target that finishes inside its own
        // start() is still seen.
        target.onFinishSignal.add(onTargetFinish);
        if (!delayEnabled || delayMs == 0) {
            startTarget();
            return;
        }
        getThreadController().postDelayed(() -> {
            startTarget();
            return Unit.INSTANCE;
        }, delayMs);
    }

    private void startTarget() {
        // If this task is cancelled during the delay, the target is no longer started. A target
        // already started elsewhere is not started a second time.
        if (!isRunning() || target.isStarted()) return;
        target.start();
    }

    @Override
    protected void doCancel() {
        if (target.isRunning()) target.cancel();
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // Once the listener is removed, a target that finishes after this task has ended no longer
        // drives it.
        target.onFinishSignal.remove(onTargetFinish);
    }

    public Task2 getTarget() {
        return target;
    }
}
