package yo.activity;

import app.main.AppController;

import rs.lib.mp.task.Task2;

/**
 * Runs every posted action at once on the calling thread; cancellation is never reported.
 */
public class ActionQueue extends Task2 {

    public ActionQueue(AppController controller) {
    }

    public void post(Runnable runnable) {
        runnable.run();
    }

    @Override
    protected void doStart() {
        done();
    }

    public boolean isCancelled2() {
        return false;
    }

    /**
     * Actions run at once, so the queue is always ready to show one.
     */
    public boolean isReady() {
        return true;
    }

    public void show(Runnable onClosed) {
        post(onClosed);
    }
}
