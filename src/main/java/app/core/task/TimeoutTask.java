/*
 * Races a target task against a delayed callback posted on the thread controller. onTargetFinish
 * copies the target's outcome, and onTimeout ends this task as done. Whichever runs second finds
 * this task no longer running and does nothing. doFinish detaches the listener whichever way the
 * task ends.
 */
package app.core.task;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.Task2;

/**
 * Waits for a target task, starting it when it is not started yet, but no longer than the timeout.
 * When the target finishes first this task ends the same way (done, error or cancel). When the
 * timeout comes first, onTimeoutSignal is dispatched, timedOut is set and this task is done while
 * the target goes on. A missing target, or a timeout of 0, finishes at once.
 */
public class TimeoutTask extends Task2 {
    private final long timeoutMs;
    private final Task2 target;
    /**
     * When false the timeout does not fire and the task waits for the target only.
     */
    public boolean enabled = true;
    public boolean timedOut;
    public final Signal<Event> onTimeoutSignal = new Signal<>(false, 1, null);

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

    public TimeoutTask(long timeoutMs, Task2 target) {
        this.timeoutMs = timeoutMs;
        this.target = target;
    }

    @Override
    protected void doStart() {
        timedOut = false;
        // A target that has already finished makes this task done at once, even when the target
        // ended with an error or was cancelled.
        if (target == null || timeoutMs == 0 || target.isFinished()) {
            done();
            return;
        }
        target.onFinishSignal.add(onTargetFinish);
        if (enabled) {
            // Example: with timeoutMs 5000 and a target that finishes after 3000 ms, the listener
            // ends this task first, and the posted callback later returns early.
            getThreadController().postDelayed(() -> {
                onTimeout();
                return Unit.INSTANCE;
            }, timeoutMs);
        }
        // A target that is already running is only listened to, not restarted.
        if (!target.isRunning()) {
            target.start();
        }
    }

    private void onTimeout() {
        if (!isRunning()) return;
        timedOut = true;
        onTimeoutSignal.dispatch(null);
        // A listener of onTimeoutSignal may already have finished or cancelled this task, so
        // isRunning is checked again before done().
        if (isRunning()) {
            done();
        }
    }

    @Override
    protected void doFinish(rs.lib.mp.task.TaskEvent e) {
        if (target != null) {
            target.onFinishSignal.remove(onTargetFinish);
        }
    }

    public Task2 getTarget() {
        return target;
    }
}
