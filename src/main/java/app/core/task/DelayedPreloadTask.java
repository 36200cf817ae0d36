/*
 * Unlike DelayTask, the delay starts switched off, so the target starts at once unless a caller
 * sets delayEnabled to true before the start.
 */
package app.core.task;

import rs.lib.mp.task.Task2;

/**
 * Preloads with a task of its own: when delayEnabled, the task starts only after the delay, so
 * that what is already loaded shows first; otherwise at once.
 */
public class DelayedPreloadTask extends DelayTask {
    public DelayedPreloadTask(long delayMs, Task2 task) {
        super(delayMs, task);
        delayEnabled = false;
    }
}
