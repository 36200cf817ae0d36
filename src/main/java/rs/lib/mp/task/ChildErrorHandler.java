/*
 * Completion hook for a retranslated error event: a prevented default on the parent's event is
 * copied to the child's event, and then the child's event completes.
 */
package rs.lib.mp.task;

import rs.lib.mp.RsRunnable;

final class ChildErrorHandler implements RsRunnable {
    final TaskEvent event;
    final TaskEvent childEvent;

    ChildErrorHandler(TaskEvent event, TaskEvent childEvent) {
        this.event = event;
        this.childEvent = childEvent;
    }

    @Override
    public void run() {
        if(event.isDefaultPrevented()) {
            childEvent.preventDefault();
        }
        childEvent.complete();
    }
}
