/*
 * Task event that carries one task and always uses the shared default name; getTask returns the
 * task passed to the constructor.
 */
package rs.lib.mp.task;

public final class NewTask extends TaskEvent {
    private final Task2 task;

    private static String defaultName="newTask";

    public static final class Companion {
        private Companion() {
        }

    }

    public NewTask(Task2 task) {
        super(defaultName);
        this.task = task;
    }

    @Override
    public Task2 getTask() {
        return task;
    }
}
