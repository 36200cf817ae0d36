/*
 * Retry callback for a retranslated error event: it forwards the retry-or-finish choice to the
 * child event's own retry callback and throws IllegalStateException if there is none.
 */
package rs.lib.mp.task;

final class ErrorRetryForwarder implements TaskEvent.ErrorCallback {
    final TaskEvent event;

    ErrorRetryForwarder(TaskEvent event) {
        this.event = event;
    }

    @Override
    public void onResult(boolean retry, boolean force) {
        TaskEvent.ErrorCallback callback = event.getRetryCallback();
        if (callback == null) throw new IllegalStateException("Required value was null.".toString());
        callback.onResult(retry, force);
    }
}
