/*
 * Task group that loads bundled Remote Config defaults and then, when a fetch is due, downloads
 * fresh values. Both tasks are added as "successive", with the defaults first. Before any
 * successful download, the download waits up to 3 seconds and a timeout is logged; afterwards it
 * gets 0.
 */
package yo.host.remoteconfig;

import app.core.AssetSource;
import app.core.DebugLog;
import app.core.SystemContext;
import app.core.task.TimeoutTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskGroup;
import yo.app.R;

public class RemoteConfigLoadGroup extends TaskGroup {
    private RemoteConfigController controller;

    public RemoteConfigLoadGroup(RemoteConfigController controller) {
        this.controller = controller;
    }

    @Override
    protected void doInit() {
        AssetSource configProvider = controller.configProvider;
        // Developer mode is switched off before the defaults are set.
        configProvider.setEnabled(false);
        Task2 defaultsTask = configProvider.loadBitmap(SystemContext.getInstance().getContext(), R.xml.remote_config_defaults);
        add(defaultsTask, true, "successive");

	    // When the last attempt is recent, only the defaults are loaded.
	    if (!controller.shouldFetch()) return;
        Task2 downloadTask = controller.fetchConfig();
        long timeoutMs = RemoteConfigController.hasLastDownload() ? 0 : 3000;
        TimeoutTask timeoutTask = new TimeoutTask(timeoutMs, downloadTask);
        // The timeout log is attached only for the 3-second case.
        if (timeoutMs != 0) {
            timeoutTask.onFinishCallback = result -> {
                if (timeoutTask.timedOut) {
                    DebugLog.logSevere("RemoteConfigDownloadTask timeout");
                }
            };
        }
		add(timeoutTask, true, "successive");
    }
}
