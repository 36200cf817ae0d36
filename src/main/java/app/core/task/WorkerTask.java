package app.core.task;

import app.tasks.ThreadTask;

/**
 * A task whose doRun() runs on a thread of its own and stores a result; it finishes on the thread
 * controller that created it.
 */
public abstract class WorkerTask<T> extends ThreadTask<T> {
}
