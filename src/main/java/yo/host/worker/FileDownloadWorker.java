/*
 * Downloads a single URL into a directory as WorkManager work. Companion.createRequest() packs the
 * URL and the directory's absolute path into input data and builds a request that needs a
 * connected network and uses linear backoff with a one-hour step. startWork() reads both values
 * back, starts a FileDownloadTask, and turns its finish into a cancelled, failed or successful
 * future. onStopped() posts a cancel of a running download to the system handler.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.core.SystemContext;
import app.download.FileDownloadTask;

import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

public final class FileDownloadWorker extends ListenableWorker {
	/**
	 * Keys shared by createRequest() and startWork() for the input data.
	 */
	private static String urlKey = "url";
	private static String dirPathKey = "dirPath";
	public static final FileDownloadWorker.Companion COMPANION = new FileDownloadWorker.Companion();
	private FileDownloadTask downloadTask;

	@Override
	public void onStopped() {
		SystemContext systemContext = SystemContext.getInstance();
		systemContext.getHandler().post(new Runnable() {
			@Override
			public final void run() {
				// The cancel runs on the handler's thread, not on the thread WorkManager calls
				// onStopped() from.
				if (downloadTask.isRunning()) {
					downloadTask.cancel();
				}
			}
		});
	}

	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
			@Override
			public final String attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
				Data inputData = getInputData();
				String url = inputData.getString(urlKey);
				// A missing value throws inside the resolver, which fails the returned future
				// instead of starting a download.
				if (url == null) {
					throw new IllegalArgumentException("URL is null");
				} else {
					String dirPath = inputData.getString(dirPathKey);
					if (dirPath == null) {
						throw new IllegalArgumentException("DIR_PATH is null");
					} else {
						File dir = new File(dirPath);
						downloadTask = new FileDownloadTask(url, dir);
						downloadTask.onFinishCallback = new Task2.FinishCallback() {
							@Override
							public void onFinish(TaskEvent event) {
								Task2 task = downloadTask;
								// Cancellation is checked before the error, so a cancelled
								// download is reported as cancelled even if it also has an error.
								if (task.isCancelled()) {
									completer.setCancelled();
								} else if (task.getError() != null) {
									completer.set(ListenableWorker.Result.failure());
								} else {
									completer.set(ListenableWorker.Result.success());
								}

							}
						};
						downloadTask.start();
						// The returned string only labels the future for debugging.
						return "File download";
					}
				}
			}
		});
		return future;
	}

	public FileDownloadWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	public static final class Companion {
		public final OneTimeWorkRequest.Builder createRequest(String url, File dir) {
			Data.Builder dataBuilder = new Data.Builder();
			dataBuilder.putString(FileDownloadWorker.urlKey, url);
			dataBuilder.putString(FileDownloadWorker.dirPathKey, dir.getAbsolutePath());
			Data inputData = dataBuilder.build();
			Constraints.Builder constraintsBuilder = new Constraints.Builder();
			constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
			Constraints constraints = constraintsBuilder.build();
			OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(FileDownloadWorker.class);
			request.setConstraints(constraints).setInputData(inputData);
			request.setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.HOURS);
			return request;
		}

		private Companion() {
		}
	}
}
