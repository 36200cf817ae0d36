package app.core.task;

import rs.lib.mp.file.RunnableTask;

/**
 * Task that does its work in doRun() on the file executor and delivers a result of type T.
 */
public abstract class ShowcaseTask<T> extends RunnableTask<T> {
}
