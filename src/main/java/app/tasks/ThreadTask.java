/*
 * Task whose doRun executes on a new thread. Afterwards a ticker is posted to the task's
 * controller, which finishes the task with myThreadError if doRun set it, and with plain success
 * otherwise.
 */
package app.tasks;

import rs.lib.core.RsError;
import rs.lib.mp.task.Task2;

public abstract class ThreadTask<T> extends Task2 {
    private T myResult;
    protected RsError myThreadError;

    @Override
    protected void doStart() {
        new Thread(onExecute, "ThreadTask thread").start();
    }

    public Runnable onExecute = new Runnable() {
        @Override
        public void run() {
            doRun();
            getThreadController().addTicker(() -> {
                // Skipped when the task already finished while doRun was working.
                if (isFinished()) {
                    return;
                }
                if (myThreadError != null) {
                    errorFinish(myThreadError);
                }
                else {
                    done();
                }
            });
        }
    };

    protected abstract void doRun();

    public T getResult() {
        return myResult;
    }

    public void setResult(T result) {
        myResult = result;
    }
}
