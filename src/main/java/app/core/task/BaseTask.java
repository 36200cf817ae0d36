/*
 * doStart runs doRun and then done() in the same call, so the task finishes synchronously. If
 * doRun throws, done() is not reached.
 */
package app.core.task;

import rs.lib.mp.task.Task2;

/**
 * A task whose work, doRun(), runs on the task's thread as soon as it starts; it finishes when
 * doRun() returns.
 */
public abstract class BaseTask extends Task2 {

    protected abstract void doRun();

    @Override
    protected void doStart() {
        doRun();
        done();
    }
}
