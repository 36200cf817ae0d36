/*
 * Reports readiness through a single LocaleTask, which counts as ready once it finishes. whenReady
 * runs the callback at once if the task is done; otherwise it registers the callback and starts
 * the task if it has not started.
 */
package yo.host.migration2;

import rs.lib.mp.ReadyCallback;
import rs.lib.mp.ReadyCondition;

public final class HostReadyCondition extends ReadyCondition {
    private LocaleTask task = new LocaleTask();

    @Override
    public boolean isReady() {
        return task.isFinished();
    }

    public final LocaleTask getTask() {
        return task;
    }

    @Override
    public void whenReady(ReadyCallback onReady) {
        if (task.isFinished()) {
            onReady.run();
            return;
        }

        // addOnce fires each callback a single time. start is skipped when the task is already
        // running, for example inside HostLoadTask.
        task.onFinishSignal.addOnce(new ReadyListener(onReady));
        if (!task.isStarted()) {
            task.start();
        }
    }
}
