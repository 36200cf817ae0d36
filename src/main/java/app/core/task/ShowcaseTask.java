package app.core.task;

import rs.lib.mp.task.Task2;

/**
 * Task that delivers a result of type T when it ends.
 */
public abstract class ShowcaseTask<T> extends Task2 {
    private T result;

    /**
     * The result, null until the task has set one.
     */
    public final T getResult() {
        return result;
    }

    protected final void setResult(T value) {
        result = value;
    }
}
