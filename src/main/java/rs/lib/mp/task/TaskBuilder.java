/*
 * Builds a Task2 each time build() is called.
 */
package rs.lib.mp.task;

public interface TaskBuilder {

    Task2 build();
}
