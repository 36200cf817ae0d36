/*
 * Tracks the master download task currently in progress for each URL, so that several requesters
 * of the same file can share one download. A master task registers itself when it starts and
 * removes itself when it finishes, and lookups in between return it. All three methods assert the
 * main thread and are synchronized on the single instance.
 */
package app.download;

import java.util.HashMap;
import java.util.Map;

import app.core.SystemContext;

public class DownloadTaskRegistry {

	/**
	 * Keyed by the URL string, so a second start for the same URL replaces the earlier entry.
	 */
	private Map<String, FileDownloadMasterTask> pendingTasks = new HashMap<String, FileDownloadMasterTask>();
	private static DownloadTaskRegistry instance;
	
	private void log(String format, Object... args) {
	}
	
	public synchronized FileDownloadMasterTask findPendingMasterTask(String url) {
        SystemContext.getInstance().mainThreadDispatcher.assertThread();

        FileDownloadMasterTask task = pendingTasks.get(url);
		log("findPendingMasterTask: %s, pending=%b", url, task != null);
		return task;
	}
	
	public synchronized void onDownloadTaskStarted(FileDownloadMasterTask item) {
        SystemContext.getInstance().mainThreadDispatcher.assertThread();

        String url = item.getUrl().toString();
		log("onDownloadTaskStarted: %s", url);
		pendingTasks.put(url, item);
	}
	
	public synchronized void onDownloadTaskFinished(FileDownloadMasterTask item) {
        SystemContext.getInstance().mainThreadDispatcher.assertThread();

        String url = item.getUrl().toString();
		log("onDownloadTaskFinish: %s, success=%b", url, item.isSuccess());
		pendingTasks.remove(url);
	}
	
	public static DownloadTaskRegistry getInstance() {
		if (instance == null) instance = new DownloadTaskRegistry();
		return instance;
	}
}
