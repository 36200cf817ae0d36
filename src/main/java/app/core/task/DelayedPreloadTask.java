package app.core.task;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Timer;

/**
 * Preloads with a task of its own: when delayEnabled, the task starts only after the delay, so
 * that what is already loaded shows first. It finishes as the task finishes, with its error.
 */
public class DelayedPreloadTask extends Task2 {
    public boolean delayEnabled = false;

    private final long myDelayMs;
    private final Task2 myTask;
    private Timer myTimer;

    private final Listener<Event> onDelayTick = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            stopTimer();
            launch();
        }
    };

    private final Listener<Event> onTaskFinish = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            if (!isRunning()) return;
            if (myTask.isCancelled()) {
                cancel();
            } else if (myTask.getError() != null) {
                errorFinish(myTask.getError());
            } else {
                done();
            }
        }
    };

    public DelayedPreloadTask(long delayMs, Task2 task) {
        myDelayMs = delayMs;
        myTask = task;
    }

    public Task2 getTask() {
        return myTask;
    }

    @Override
    protected void doStart() {
        if (!delayEnabled) {
            launch();
            return;
        }
        myTimer = new Timer(myDelayMs, 1);
        myTimer.getTickEvent().add(onDelayTick);
        myTimer.start();
    }

    private void launch() {
        myTask.onFinishSignal.addOnce(onTaskFinish);
        myTask.start();
    }

    private void stopTimer() {
        if (myTimer == null) return;
        myTimer.getTickEvent().remove(onDelayTick);
        myTimer.stop();
        myTimer = null;
    }

    @Override
    protected void doCancel() {
        stopTimer();
        if (myTask.isRunning()) myTask.cancel();
    }
}
