package rs.lib.mp.task;

import java.util.concurrent.Executor;

import rs.lib.mp.RsRunnable;

/**
 * A task which runs doRun() on the given executor and then finishes on the thread controller.
 *
 * @param <T> result type
 */
public abstract class ExecutorTask<T> extends Task2 {
    private final Executor executor;

    private T result;

    /**
     * Runs on the executor thread; finishing is handed back to the thread controller as a ticker.
     */
    private Runnable onExecute = new Runnable() {
        @Override
        public final void run() {
            // A task cancelled before the executor got to it skips doRun() and never calls done().
            if (isCancelled()) {
                return;
            }
            doRun();
            getThreadController().addTicker(new RsRunnable() {
                @Override
                public void run() {
                    // Cancellation or an error may finish the task while doRun() is in flight;
                    // calling done() again would report an already-finished task.
                    if(isFinished()) {
                        return;
                    }
                    done();
                }
            });
        }
    };

    public ExecutorTask(Executor executor) {
        super();
        this.executor = executor;
    }

    /**
     * Override to do the work; runs on the executor
     */
    protected abstract void doRun();

    @Override
    protected void doStart() {
        // Returns at once; the task stays running until the ticker calls done().
        executor.execute(onExecute);
    }

    public final Executor getExecutor() {
        return this.executor;
    }

    /**
     * Result. Null if not set
     */
    public final T getResult() {
        return this.result;
    }

    /**
     * Set result.
     */
    public final void setResult(T result) {
        this.result = result;
    }
}
