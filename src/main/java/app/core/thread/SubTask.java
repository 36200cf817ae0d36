/*
 * The empty doStart leaves the task running with no work, timer or listener of its own.
 */
package app.core.thread;

import rs.lib.mp.task.Task2;

/**
 * A task that does nothing by itself: it runs from start until its owner calls done(), cancel()
 * or errorFinish(), so a group can wait for work done elsewhere.
 */
public class SubTask extends Task2 {
    @Override
    protected void doStart() {
    }
}
