/*
 * Picks a random landscape from the server in a background WorkManager job and queues its files
 * for download. startWork builds one TaskGroup, and every step adds its task to it: waiting for
 * the host to load, asking the server for a random id, asking again when the id repeats the
 * current one or one in history, downloading the landscape's manifest file, and loading that
 * manifest from disk. Each step is added from the finish callback or listener of the step before
 * it. The group's outcome sets the worker's result: cancelled when cancelled, retry when it
 * carries an error, otherwise success. The per-file downloads are queued as separate WorkManager
 * requests and are not children of the group.
 */
package yo.host;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.core.SystemContext;

import app.download.FileDownloadTask;
import app.download.FilePurgeManager;

import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;
import rs.lib.core.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;

import yo.host.worker.FileDownloadWorker;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeManifestDiskLoadTask;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.server.LandscapeServer;

public final class DownloadRandomLandscapeWorker extends ListenableWorker {
	public static final Companion COMPANION = new Companion();
	/**
	 * Number of times a duplicate id makes the worker ask the server again before it falls back to
	 * history; the constructor sets it to 3.
	 */
	private final int MAX_RETRIES;
	/**
	 * Created anew in each startWork; every task of the run is added to it, and onStopped cancels
	 * it.
	 */
	private TaskGroup compositeTask;
	/**
	 * Set once the final id is chosen; createFileDownloadRequest and enqueueFileDownloads build
	 * their URLs and paths from it.
	 */
	private String landscapeShortId;
	/**
	 * Counts the server re-asks in the current run; startWork resets it to 0.
	 */
	private int retryCount;

	public DownloadRandomLandscapeWorker(Context context, WorkerParameters params) {
		super(context, params);
		this.MAX_RETRIES = 3;
	}

	/**
	 * Runs only after the manifest has loaded. It hands the landscape to the manager as the next one
	 * before queueing downloads; the manager switches to it at the switch time.
	 */
	private final void enqueueFileDownloads(LandscapeManifest landscapeManifest) {
		RandomLandscapeManager randomLandscapeManager = YoHost.getInstance().getShortcutManager().getRandomLandscapeManager();
		String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(this.landscapeShortId);
		randomLandscapeManager.onNextReady(landscapeId);
		// Photo and mask are always requested, and depth and parallax maps only when the default
		// view describes them, so 2 to 4 requests are queued.
		ArrayList<OneTimeWorkRequest> requests = new ArrayList<>();
		requests.add(createFileDownloadRequest("photo.jpg"));
		requests.add(createFileDownloadRequest("mask.png"));
		LandscapeViewManifest defaultView = landscapeManifest.getDefaultView();
		if (defaultView.getDepthInfo() != null) {
			requests.add(createFileDownloadRequest("depth_map.jpg"));
		}
		if (defaultView.getParallaxInfo() != null) {
			requests.add(createFileDownloadRequest("parallax_map.jpg"));
		}
		WorkManager workManager = WorkManager.getInstance(SystemContext.getInstance().getContext());
		// The requests run as their own WorkManager jobs with their own backoff, outside the task
		// group, so this worker's result does not depend on them.
		workManager.enqueue(requests).getResult();
		Log2.log("enqueue landscape file downloads, landscapeId=" + this.landscapeShortId + ", requests.size=" + requests.size());
	}

	private final OneTimeWorkRequest createFileDownloadRequest(String fileName) {
		// Every file of one landscape resolves to the same local location under
		// landscape/<shortId>; only the URL differs by file name.
		File file = LandscapeServer.resolveFile("landscape/" + this.landscapeShortId);
		String fileUrl = LandscapeServer.resolvePhotoFileUrl(this.landscapeShortId, fileName);
		WorkRequest.Builder requestBuilder = FileDownloadWorker.COMPANION.createRequest(fileUrl, file);
		// Failed file downloads retry linearly one hour apart, and the debug branch below shortens
		// that to ten seconds.
		requestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS);
		if (Debug2.isDebug) {
			requestBuilder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS);
		}
		return (OneTimeWorkRequest) requestBuilder.build();
	}

	private final void downloadLandscapeFile(final String shortId) {
		// The landscape.ywlj manifest is fetched first because the optional maps to download
		// depend on its default view.
		final FileDownloadTask fileDownloadTask = new FileDownloadTask(LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj"), LandscapeServer.resolveFile("landscape/" + shortId));
		fileDownloadTask.onFinishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish(TaskEvent taskEvent) {
				// On failure no further task is added for this landscape.
				if (fileDownloadTask.isSuccess()) {
					loadManifestFromDir(fileDownloadTask.cachedFile);
				}
			}
		};
		this.compositeTask.add(fileDownloadTask);
	}

	private final void loadManifestFromDir(File file) {
		// The manifest is read from the directory that holds the downloaded file, not from the
		// file itself.
		final LandscapeManifestDiskLoadTask landscapeManifestDiskLoadTask = new LandscapeManifestDiskLoadTask(Uri.fromFile(file.getParentFile()));
		landscapeManifestDiskLoadTask.onFinishSignal.add(new Listener<Event>() {
			@Override
			public void onEvent(Event event) {
				if (landscapeManifestDiskLoadTask.isSuccess()) {
					enqueueFileDownloads(landscapeManifestDiskLoadTask.getResult());
				}
			}
		});
		this.compositeTask.add(landscapeManifestDiskLoadTask);
	}

	private final void onHostReady() {
		Log2.log("random-landscape DownloadRandomLandscapeWorker.onHostReady()");
		// The manager's current id becomes the current parameter of the randomize request.
		randomizeLandscapeOnServer(YoHost.getInstance().getShortcutManager().getRandomLandscapeManager().getCurrentId());
	}

	private final void onLandscapeShortIdKnown(String shortId) {
		Log2.log("random-landscape onLandscapeShortIdKnown(), shortId=" + shortId);
		// Registers the group with the purge manager before any landscape file is downloaded. The
		// id is stored before the download starts because the later callbacks read it.
		FilePurgeManager.getInstance().addTask(this.compositeTask);
		this.landscapeShortId = shortId;
		downloadLandscapeFile(shortId);
	}

	private final void onVistaLandscapeIdReady(String shortId) {
		Log2.log("random-landscape DownloadRandomLandscapeWorker.onVistaLandscapeIdReady(), shortId=" + shortId);
		RandomLandscapeManager manager = YoHost.getInstance().getShortcutManager().getRandomLandscapeManager();
		String landscapeUrl = LandscapeServer.resolvePhotoLandscapeUrl(shortId);
		Log2.log("random-landscape onVistaLandscapeIdReady(), shortId=" + shortId + ", currentId=" + manager.getCurrentId());
		// A result counts as a duplicate if its full URL equals the current id or any id in
		// history. The loop does not stop at the first match, which only adds log lines.
		boolean isDuplicate = TextUtils.equals(landscapeUrl, manager.getCurrentId());
		if (isDuplicate) {
			Log2.log("current duplicate " + landscapeUrl);
		}
		ArrayList<String> historyList = manager.getHistory();
		if (!isDuplicate) {
			for (String historyId : historyList) {
				if (TextUtils.equals(landscapeUrl, historyId)) {
					Log2.log("history duplicate " + historyId);
					isDuplicate = true;
				}
			}
		}
		// With MAX_RETRIES at 3, duplicates on the first three answers each trigger a new request
		// as retryCount goes 0 to 1, 1 to 2 and 2 to 3. A fourth duplicate takes the first history
		// entry, or keeps the duplicate id when history is empty.
		if (isDuplicate) {
			if (this.retryCount < this.MAX_RETRIES) {
				// The duplicate URL is sent as current for the next request.
				randomizeLandscapeOnServer(landscapeUrl);
				this.retryCount++;
				return;
			}
			// Out of retries: fall back to the most recent landscape from history
			if (!historyList.isEmpty()) {
				String historyLandscapeId = historyList.get(0);
				shortId = LandscapeServer.getShortId(historyLandscapeId);
			}
		}
		onLandscapeShortIdKnown(shortId);
	}

	private final void randomizeLandscapeOnServer(String currentId) {
		String baseUrl = LandscapeServer.addBaseParams(LandscapeServer.serverUrl + "/api/randomize_landscape");
		Log2.log("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer(), url=" + baseUrl);
		RandomLandscapeManager manager = YoHost.getInstance().getShortcutManager().getRandomLandscapeManager();
		// Appends the short form of the current id and the manager's counter to the base
		// parameters.
		String randomizeUrl = baseUrl + "&current=" + LandscapeServer.getShortId(currentId);
		String url = randomizeUrl + "&counter=" + manager.getCounter();
		final JsonDownloadTask jsonDownloadTask = new JsonDownloadTask(url);
		Task2.FinishCallback finishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish(TaskEvent taskEvent) {
				Log2.log("random-landscape DownloadRandomLandscapeWorker.randomizeVistaLandscapeOnServer.onFinishCallback(), success=" + jsonDownloadTask.isSuccess());
				if (jsonDownloadTask.isSuccess()) {
					kotlinx.serialization.json.JsonElement json = jsonDownloadTask.getJson();
					if (json != null) {
						String shortId = JsonUtils.getString(json, "id");
						// A response without an id ends the whole group with an error, which the
						// group's finish callback turns into a retry result.
						if (shortId == null) {
							DownloadRandomLandscapeWorker.this.compositeTask.errorFinish(new RsError("error", "shortId is null"));
							return;
						}
						DownloadRandomLandscapeWorker.this.onVistaLandscapeIdReady(shortId);
						return;
					}
					throw new IllegalStateException("Required value was null.");
				}
			}
		};
		jsonDownloadTask.onFinishCallback = finishCallback;
		this.compositeTask.add(jsonDownloadTask);
	}

	@Override
	public void onStopped() {
		// The cancel runs on the shared handler instead of the calling thread. If it finishes the
		// group, the callback in startWork marks the future cancelled.
		SystemContext.getInstance().getHandler().post(new Runnable() {
			@Override
			public final void run() {
				if (DownloadRandomLandscapeWorker.this.compositeTask.isRunning()) {
					DownloadRandomLandscapeWorker.this.compositeTask.cancel();
				}
			}
		});
	}

	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
			@Override
			public final String attachCompleter(final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
				Log2.log("random-landscape DownloadRandomLandscapeWorker.startWork()");
				// Resets the per-run state before any task is created.
				DownloadRandomLandscapeWorker.this.retryCount = 0;
				DownloadRandomLandscapeWorker.this.compositeTask = new TaskGroup();
				DownloadRandomLandscapeWorker.this.compositeTask.setName("DownloadRandomLandscapeWorker");
				DownloadRandomLandscapeWorker.this.compositeTask.onFinishCallback = new Task2.FinishCallback() {
					@Override
					public void onFinish(TaskEvent taskEvent) {
						Log2.log("random-landscape DownloadRandomLandscapeWorker, myCompositeTask.onFinish(), myLandscapeShortId=" + DownloadRandomLandscapeWorker.this.landscapeShortId);
						if (!DownloadRandomLandscapeWorker.this.compositeTask.isSuccess()) {
							Log2.log("random-landscape error=" + DownloadRandomLandscapeWorker.this.compositeTask.getError() + ", cancelled=" + DownloadRandomLandscapeWorker.this.compositeTask.isCancelled());
						}
						Task2 task = DownloadRandomLandscapeWorker.this.compositeTask;
						// Checked first, so a cancelled group sets the future cancelled even if it
						// also carries an error.
						if (task.isCancelled()) {
							completer.setCancelled();
						} else if (task.getError() != null) {
							completer.set(ListenableWorker.Result.retry());
						} else {
							completer.set(ListenableWorker.Result.success());
						}
					}
				};
				final Task2 hostLoadTask = YoHost.getInstance().getLoadTask();
				// When the host has already loaded, onHostReady runs at once and its request joins
				// the group before start. Otherwise the host load task becomes the group's first
				// child, and onHostReady waits for it to finish with success.
				if (hostLoadTask.isFinished()) {
					DownloadRandomLandscapeWorker.this.onHostReady();
				} else {
					hostLoadTask.onFinishSignal.add(new Listener<Event>() {
						@Override
						public void onEvent(Event event) {
							if (hostLoadTask.isSuccess()) {
								DownloadRandomLandscapeWorker.this.onHostReady();
							}
						}
					});
					DownloadRandomLandscapeWorker.this.compositeTask.add(hostLoadTask);
				}
				try {
					// An exception while starting is reported and fails the work without a retry.
					DownloadRandomLandscapeWorker.this.compositeTask.start();
				} catch (Exception e) {
					ErrorLogger.ErrorLog.report(e);
					completer.set(ListenableWorker.Result.failure());
				}
				// The returned label only describes the future for debugging.
				return "Random landscape download";
			}
		});
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * Builds a request with empty input that runs only with a connected network and backs off
		 * linearly by one hour on retry. The builder is returned so callers can set more before
		 * building.
		 */
		public final OneTimeWorkRequest.Builder createWorkRequest() {
			Data inputData = new Data.Builder().build();
			Constraints.Builder constraintsBuilder = new Constraints.Builder();
			constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
			Constraints constraints = constraintsBuilder.build();
			return new OneTimeWorkRequest.Builder(DownloadRandomLandscapeWorker.class).setConstraints(constraints).setInputData(inputData).setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS);
		}
	}
}
