package app.tasks;

import rs.lib.mp.task.Task2;

/**
 * Task that can be used as a callback.
 */
public class CallbackTask extends Task2 {
    /**
     * Set before start; doStart only calls it if non-null.
     */
    public Listener listener;

    public CallbackTask() {
        this(null);
    }

    @Override
    protected void doStart() {
        // doStart never finishes the task itself; without a listener it stays running.
        if (listener != null) listener.onStart(this);
    }

    public CallbackTask(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        /**
         * Invoked when the task starts
         */
        void onStart(CallbackTask task);
    }
}
