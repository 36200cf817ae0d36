/*
 * An abstract queue that accepts GlRunnable tasks and reports whether it is busy.
 */
package rs.lib.core;

public abstract class TaskQueue {
    public abstract boolean isBusy();

    public abstract void enqueue(GlRunnable glRunnable);
}
