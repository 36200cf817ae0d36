/*
 * Because doStart is empty, starting the task only marks it running. Only the callback finishes
 * it.
 */
package app.core.task;

import rs.lib.mp.task.Task2;

/**
 * Stands for a weather request in a task group: it starts with nothing to do and finishes when
 * the weather callback calls done().
 */
public class WeatherTask extends Task2 {

    @Override
    protected void doStart() {
    }
}
