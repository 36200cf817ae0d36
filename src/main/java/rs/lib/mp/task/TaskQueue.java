package rs.lib.mp.task;

import java.util.ArrayList;

/**
 * Task group that runs at most maxChildren children at once and keeps later tasks waiting in FIFO
 * order.
 */
public final class TaskQueue extends TaskGroup {
    private int maxChildren;

    private final ArrayList<Task2> queue;

    public TaskQueue(int maxChildren) {
        this.maxChildren = maxChildren;
        queue = new ArrayList();
    }

    public final void addTask(Task2 task) {
        // cancelScheduled only checks the thread: adding a task off the thread controller's thread
        // throws before the child count is checked.
        this.getThreadController().cancelScheduled();
        if(this.getChildren().size() < maxChildren) {
            this.add(task, false);
            return;
        }

        // Once the limit is reached, the task waits here until a running child finishes.
        queue.add(task);
    }

    @Override
    public void doChildFinish() {
        // An empty queue leaves the group with only its current children.
        if(queue.isEmpty()) {
            return;
        }

        // Oldest waiting task first; one finished child releases exactly one waiting task.
        Task2 task = queue.remove(0);
        add(task, false);
    }
}
