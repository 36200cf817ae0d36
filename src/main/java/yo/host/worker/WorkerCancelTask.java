/*
 * A RunnableTask whose run calls finishWork on the worker it was given and does nothing else; it
 * holds that worker for its whole life.
 */
package yo.host.worker;

import rs.lib.mp.file.RunnableTask;

/**
 * Runs the new-landscapes check of a CheckNewLandscapesWorker on the file executor, since it reads
 * the showcase database. Cancelled with the worker; a task cancelled before its turn skips the
 * check.
 */
class WorkerCancelTask extends RunnableTask<Object> {
    private final CheckNewLandscapesWorker worker;

    WorkerCancelTask(CheckNewLandscapesWorker worker) {
        this.worker = worker;
    }

    @Override
    protected void doRun() {
        worker.finishWork();
    }
}
