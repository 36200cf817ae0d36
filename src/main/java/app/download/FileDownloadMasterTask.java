/*
 * Downloads one URL into a directory, or finishes at once when the file already exists there or in
 * an optional override directory. Starting registers the task in the registry under its URL and
 * finishing removes it, which is how other requesters find and share a running download. The body
 * is written to a temporary ".download" file and is renamed to its final name only on success, so
 * hasCachedFile never sees a partial download. A retry clears the error and calls startDownload
 * again, and finishing cancels and destroys any request still in flight.
 */
package app.download;

import android.net.Uri;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.core.Debug2;
import rs.lib.core.Log2;
import rs.lib.core.RsError;
import rs.lib.core.Analytics2;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.net.DownloadsMonitor;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public class FileDownloadMasterTask extends Task2 {
	/**
	 * Used only in beta builds to spot two master tasks downloading the same URL at once; doStart
	 * adds entries and doFinish removes them.
	 */
	private static HashMap<String, FileDownloadMasterTask> tasksByUrl = new HashMap<>();

	protected String url;
	protected final File dir;
	private final Exception creationTrace;

	protected FileDownloadMasterTask (String url, File dir) {
        SystemContext.getInstance().mainThreadDispatcher.assertThread();

        this.url = url;
		this.dir = dir;
		// Captures the construction stack, so the beta duplicate check can report where both
		// conflicting tasks were created.
		this.creationTrace = new Exception();
		setUserCanRetryAfterError(true);
		setName("FileDownloadMasterTask, url=" + url);
	}

	public String getUrl() {
		return this.url;
	}
	
	@Override
	protected void log(String format, Object... args) {
		DebugLog.logDebugFormat("FileDownloadMasterTask", super.toString() + "::" + format, args);
		super.log(format, args);
	}

	@Override
	public String toString () {
		String localUrl = this.url;
		// Shortens image URLs to their file name, so "a/b/icon.png" shows as "icon.png"; other
		// URLs are shown in full.
		if (localUrl.endsWith(".png") || localUrl.endsWith(".jpg")) {
			localUrl = localUrl.substring(localUrl.lastIndexOf("/") + 1);
		}
		return super.toString() + ", resource=" + localUrl;
	}
	
	/**
	 * The file name is the URL's last path segment. The primary directory is checked before the
	 * override directory, and a hit sets downloadedFile so attached tasks can pick it up.
	 */
	protected boolean hasCachedFile() {
		Uri uri = Uri.parse(this.url);
		String filename = uri.getLastPathSegment();
		File file = new File(this.dir, filename);
		if (file.exists()) {
			this.downloadedFile = file;
			return true;
		}
		if (this.overrideDir != null) {
			file = new File(this.overrideDir, filename);
			if (file.exists()) {
				this.downloadedFile = file;
				return true;
			}
		}
		return false;
	}
	
	protected File overrideDir = null;
	public File downloadedFile;
	
	/**
	 * Both completion handlers clear downloadRequest before finishing with an error, so a request
	 * is not expected here; a non-null one is only logged.
	 */
	protected void retryDownload (boolean manual) {
		if (this.downloadRequest != null) {
			DebugLog.logSevere("doRetryDownload(), myDownloadRequest != null");
		}
		startDownload(manual);
	}

	public void setOverrideDir(File dir) {
		if (this.overrideDir == dir) return;
		this.overrideDir = dir;
	}
	
	protected void startDownload(boolean manual) {
        this.dir.mkdirs();
        Uri uri = Uri.parse(this.url);
        final File targetFile = new File(this.dir, uri.getLastPathSegment());
        final File tempFile = new File(this.dir, targetFile.getName() + ".download");
        if (tempFile.exists()) {
            tempFile.delete();
        }
        Map<String, String> params = new HashMap<>();
        params.put("name", targetFile.getName());
        Analytics2.trackEvent("download_file", params);
        DownloadsMonitor.registerDownload(url, this.getConstructionStack(), this.getName(), manual);

        // The analytics event and the downloads monitor record the attempt before this check. A
        // locked internet state therefore still counts as an attempt, but it finishes with an
        // "internetAccessLocked" error and sends no request.
        if (rs.lib.mp.net.InternetAccessState.isLocked()) {
            RsError error = new RsError("internetAccessLocked", rs.lib.mp.locale.LocaleManager.getString("Update error"));
            error.setDetails("InternetLock activated");
            errorFinish(error);
            return;
        }
        ANRequest.DownloadBuilder builder = AndroidNetworking.download(this.url, tempFile.getParent(), tempFile.getName());
        builder.setTag(url);
        builder.setOkHttpClient(rs.lib.mp.net.HttpClientHolder.getClient());
        builder.doNotCacheResponse();
        builder.setPriority(Priority.MEDIUM);
        if (manual) builder.addHeaders("manual", "true");

        downloadRequest = builder.build();
        downloadRequest.setDownloadProgressListener((x, total) -> {
            // A non-positive total means the size is unknown, so no progress is reported.
            // Otherwise bytes become a percentage: 512 of 2048 bytes gives 25 of 100.
            if (total <= 0) return;
            if (isFinished()) return;
            progress(Math.round(x * 100.0f / total), 100);
        });
        downloadRequest.startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                downloadRequest.setDownloadProgressListener(null);

                DebugLog.logInfo("onDownloadComplete(), myUri=" + url);

                if (isCancelled()) return;
                boolean ok = tempFile.renameTo(targetFile);
                downloadedFile = targetFile;
                if (ok) {
                    completeTask();
                    return;
                }
                log("downloadFile: ERROR renaming %s to %s", tempFile.getAbsolutePath(), targetFile.getAbsolutePath());
                // Clearing the request before errorFinish keeps doFinish from cancelling a request
                // that has already ended, and lets retryDownload start without the warning.
                downloadRequest = null;
                errorFinish(new RsError("error", LocaleManager.getString("Error"), "Error saving download file"));

            }

            @Override
            public void onError(ANError error) {
                downloadRequest.setDownloadProgressListener(null);
                if (error.getResponse() != null) error.getResponse().code();

                DebugLog.logInfo("onDownloadError(), error=" + error + ", myUri=" + url);

                String errorCode = "loadError";
                String message = LocaleManager.getString("Network error");
                // A "connectionError" detail becomes a "noConnection" error with its own message;
                // every other failure is reported as "loadError".
                if ("connectionError".equals(error.getErrorDetail())) {
                    errorCode = "noConnection";
                    message = LocaleManager.getString("No connection");
                }
                RsError rsError = new RsError(errorCode, error, message);
                rsError.setDetails("url=" + url);
                downloadRequest = null;
                errorFinish(rsError);
            }
        });
    }

	protected void completeTask() {
        done();
	}

	private ANRequest downloadRequest;

	@Override
	protected void doFinish(TaskEvent event) {
		// Removing the registry entry first means later FileDownloadTask requests for this URL
		// create a new master task instead of attaching to this finished one.
		DownloadTaskRegistry.getInstance().onDownloadTaskFinished(this);
		
		if (Debug2.isBeta) {
			String url = this.url.toString();
			tasksByUrl.remove(url);
		}
        if (downloadRequest != null) {
            downloadRequest.setDownloadProgressListener(null);
            downloadRequest.cancel(true);
            if (downloadRequest != null) {
                downloadRequest.destroy();
                downloadRequest = null;
            }
        }

	}

    @Override
    protected final void doRetry(boolean manual) {
        SystemContext.getInstance().mainThreadDispatcher.assertThread();

        // Clearing the old error first means a FileDownloadTask that attaches during the retry
        // does not replay the earlier failure.
        setError(null);
		retryDownload(manual);
	}

	@Override
	protected void doStart() {
        SystemContext.getInstance().mainThreadDispatcher.assertThread();

        // Registration comes before the cache check, so even a cached hit passes through the
        // registry and is removed again in doFinish.
        DownloadTaskRegistry.getInstance().onDownloadTaskStarted(this);
        if (hasCachedFile()) {
            done();
            return;
        }

        if (Debug2.isBeta) {
            String url = this.url.toString();
            FileDownloadMasterTask pendingTask = tasksByUrl.get(url);
            if (pendingTask != null) {
                DebugLog.analyticsAssertLabeled("BETA. FileDownloadMasterTask.doStart(), file is already being downloaded", "url=" + url + ", myCreateTrace...\n" + Log2.getStackTraceString(this.creationTrace) + ", pendingTask.myCreateTrace...\n" + Log2.getStackTraceString(pendingTask.creationTrace));
            }
            tasksByUrl.put(url, this);
        }

        // The manual flag is set by the creating FileDownloadTask before start. It adds a "manual"
        // request header and is passed to the downloads monitor.
        startDownload(this.manual);
    }

	public boolean manual;

}
