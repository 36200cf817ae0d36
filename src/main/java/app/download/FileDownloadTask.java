/*
 * Gives one requester a view of a shared master download for a URL and directory. On start it
 * reuses the master task registered for the URL or creates a new one, subscribes to that task's
 * progress, error and finish signals, and starts it if it is not running yet; doFinish
 * unsubscribes. The finish handler mirrors the master's outcome: it cancels, finishes with the
 * error, or completes with cachedFile set to the master's downloaded file.
 */
package app.download;

import android.net.Uri;

import java.io.File;

import app.core.SystemContext;

import rs.lib.core.RsError;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.util.CoreUtils;

public class FileDownloadTask extends Task2 {
	protected String url;
	protected final File dir;
	private FileDownloadMasterTask masterTask;
	protected File overrideDir = null;
	public File cachedFile;
	

	public FileDownloadTask (String url, File dir) {
        SystemContext.getInstance().mainThreadDispatcher.assertThread();

		this.url = url;
		this.dir = dir;
	}

	public Uri getFileUri() {
		return this.fileUri;
	}

	private Uri fileUri;

	private Listener progressListener = new Listener<rs.lib.mp.event.Event>() {
		@Override
		public void onEvent(rs.lib.mp.event.Event event) {
			// Copies the master's units as they are, so every attached task reports the same
			// progress.
			progress(masterTask.getUnits(), masterTask.getTotalUnits());
		}
	};

	private Listener errorListener = event -> retranslateOnError((TaskEvent) event);

	private Listener finishListener = new Listener<rs.lib.mp.event.Event>() {
		@Override
		public void onEvent(rs.lib.mp.event.Event event) {
			if (masterTask.isCancelled()) {
				cancel();
				return;
			}
			RsError error = masterTask.getError();
			if (error != null) {
				errorFinish(error);
				return;
			}

			FileDownloadTask.this.cachedFile = FileDownloadTask.this.masterTask.downloadedFile;
			done();
		}
	};
	
	@Override
	protected void doFinish(TaskEvent event) {
		if (masterTask != null) {
			masterTask.onProgressSignal.remove(progressListener);
			masterTask.onErrorSignal.remove(errorListener);
			masterTask.onFinishSignal.remove(finishListener);
			masterTask = null;
		}

	}

		@Override
		protected void doStart() {
            SystemContext.getInstance().mainThreadDispatcher.assertThread();

			Uri uri = Uri.parse(this.url);
			// The URI always points at the expected location in dir. It can therefore differ from
			// cachedFile when the master found the file in the override directory.
			this.fileUri = Uri.parse("file://" + new File(this.dir, uri.getLastPathSegment()).getAbsolutePath());

			// reuse a master task that is already downloading the same url
			this.masterTask = DownloadTaskRegistry.getInstance().findPendingMasterTask(this.url);
			if (this.masterTask == null) {
				this.masterTask = createMasterTask();
                // The manual flag and override directory reach the master only when this task
                // creates it; an existing master keeps its own.
                this.masterTask.manual = this.manual;
            }
			else {
				// A reused master that has already failed has its stored error event replayed to
				// this task at once, so this task learns of the earlier failure.
				if (this.masterTask.getError() != null) {
					TaskEvent errorEvent = this.masterTask.getErrorEvent();
					if (errorEvent == null) throw new IllegalStateException("errorEvent is null, error=" + this.getError() + ", task=" + this.masterTask);
					this.retranslateOnError(errorEvent);
				}
				else {
					if (this.masterTask.isFinished()) throw new IllegalStateException("myMasterTask is finished, url=" + this.masterTask.getUrl());
				}
			}
			// A shared master must write to this same directory; otherwise fileUri and cachedFile
			// would point at different places.
			if (!CoreUtils.areEqual(this.masterTask.dir.getAbsolutePath(), this.dir.getAbsolutePath())) {
				throw new IllegalStateException("cache paths mismatch, myUri=" + this.url + ", myDir=" + this.dir + ", myMasterTask.myDir=" + this.masterTask.dir);
			}

			this.masterTask.onProgressSignal.add(this.progressListener);
			this.masterTask.onErrorSignal.add(this.errorListener);
			this.masterTask.onFinishSignal.add(this.finishListener);

			if (!this.masterTask.isRunning()) this.masterTask.start();
		}
		
		protected FileDownloadMasterTask createMasterTask() {
			FileDownloadMasterTask task = new FileDownloadMasterTask(url, dir);
			task.setOverrideDir(this.overrideDir);
			return task;
		}

		public void setOverrideDir(File dir) {
			if (this.overrideDir == dir) return;
			this.overrideDir = dir;
		}

        public boolean manual;
}
