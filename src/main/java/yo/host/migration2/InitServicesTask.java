/*
 * Task whose run step calls the owning HostLoadTask's initServices, so service setup runs as a
 * step of that group.
 */
package yo.host.migration2;

import app.core.task.BaseTask;

class InitServicesTask extends BaseTask {
    final HostLoadTask hostTask;
    InitServicesTask(HostLoadTask task) {
        this.hostTask = task;
    }

    @Override
    protected void doRun() {
        hostTask.initServices();
    }
}
