/*
 * doStart does nothing, so the task stays running until done() is called.
 */
package app.core.task;

import rs.lib.mp.task.Task2;

/**
 * A task that waits, once started, until its owner calls done() when every role it loads is ready.
 */
public class RolesLoadedTask extends Task2 {
    @Override
    protected void doStart() {
    }
}
