/*
 * Background job that checks whether the cached landscape showcase holds a group or photo
 * landscape that is new and not yet notified, and records the result for a later notification.
 * enqueue() schedules a single unique run. startWork() moves to the host thread; if the showcase
 * is disabled it succeeds at once, otherwise it stores the completer and starts a WorkerCancelTask
 * that is given this worker. finishWork() runs the check, logs analytics, sets the
 * pending-notification preference when something is new, pushes the next check time forward and
 * completes the work through the stored completer. Cancelling the future cancels the running task
 * on the main thread.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;

import rs.lib.mp.Analytics;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.DateUtil;

import yo.host.options.GeneralOptions;
import yo.host.YoHost;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

public class CheckNewLandscapesWorker extends ListenableWorker {
	/**
	 * Stored only when the showcase is enabled; finishWork() needs it to complete the work.
	 */
	private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;
	private Task2 loadTask;

	public CheckNewLandscapesWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	public static void enqueue(Context context) {
		DebugLog.logDebug("CheckNewLandscapesWorker", "enqueue");
		WorkManager manager = WorkManager.getInstance(context);
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckNewLandscapesWorker.class).build();
		// KEEP leaves an already enqueued or running check in place instead of adding a second
		// one.
		manager.enqueueUniqueWork("show_whats_new", ExistingWorkPolicy.KEEP, request).getResult();
	}

	private boolean hasNewLandscapes() {
		long startTime = System.currentTimeMillis();
		Showcase showcase = YoRepository.geti().getShowcaseRepository().retrieveShowcase();
		boolean hasNew = false;
		// A missing cache is logged as a throwable but counts as nothing new.
		if (showcase == null) {
			Throwable t = new IllegalStateException("Showcase cache is empty");
			DebugLog.logThrowable(t);
			return false;
		} else {
			LandscapeInfoCollection infoCollection = LandscapeInfoCollection.geti();
			for (int i = 0; i < showcase.groups.size(); i++) {
				GroupEntity groupEntity = showcase.groups.get(i);
				LocalGroupInfo localInfo = groupEntity.localInfo;
				// A group counts as new when it is flagged new and not yet notified. Otherwise
				// each of its landscapes is looked up by its photo URL, and the first new,
				// unnotified one ends both loops.
				if (localInfo.isNew && !localInfo.isNotified) {
					hasNew = true;
					break;
				}
				// check only photo landscapes
				for (int j = 0; j < groupEntity.serverInfo.landscapes.size(); j++) {
					String id = Integer.toString(groupEntity.serverInfo.landscapes.get(j).id);
					LandscapeInfo info = infoCollection.get(LandscapeServer.resolvePhotoLandscapeUrl(id));
					// Landscapes that are not in the local collection are skipped.
					if (info != null && info.isNew() && !info.isNotified()) {
						hasNew = true;
						break;
					}
				}
				if (hasNew) {
					break;
				}
			}
		}
		DebugLog.logDebugFormat("CheckNewLandscapesWorker", "checkNewLandscapesAndGroups: hasNew=%b, %d ms", hasNew, System.currentTimeMillis() - startTime);
		return hasNew;
	}

	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		DebugLog.logDebug("CheckNewLandscapesWorker", "startWork");
		ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
			@Override
			public Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
				YoHost.getInstance().post(new Runnable() {
					@Override
					public void run() {
						if (!LandscapeShowcaseRepository.sIsEnabled) {
							completer.set(ListenableWorker.Result.success());
						} else {
							CheckNewLandscapesWorker.this.completer = completer;
							WorkerCancelTask task = new WorkerCancelTask(CheckNewLandscapesWorker.this);
							loadTask = task;
							// Cleared on finish, so a later cancellation finds nothing to cancel.
							loadTask.onFinishSignal.addOnce(new Listener<Event>() {
								@Override
								public void onEvent(Event e) {
									loadTask = null;
								}
							});
							task.start();
						}
					}
				});
				// The returned object only labels the future for debugging.
				return CheckNewLandscapesWorker.this;
			}
		});
		future.addListener(new Runnable() {
			@Override
			public void run() {
				if (future.isCancelled()) {
					onWorkerCancel(future);

				}
			}
		}, MainThreadExecutor.Companion.getInstance());
		return future;
	}

	public void finishWork() {
		boolean hasNew = hasNewLandscapes();
		Map<String, String> params = new HashMap<>();
		params.put("have_new", Boolean.toString(hasNew));
		Analytics.logEvent("new_landscapes_check", params);
		if (hasNew) {
			GeneralOptions.setPrefBoolean("new_landscapes_notification_pending", true);
			Analytics.logEvent("new_landscapes_notif_pending", (Map) null) ;
		}

		// The next check time is now plus the purge interval. CheckShowcaseVersionWorker reads
		// this key to decide when to enqueue this worker again.
		long time = DateUtil.now() + GeneralOptions.purgeIntervalMs;
		GeneralOptions.setPrefLong("new_landscapes_check_gmt", time);

		completer.set(ListenableWorker.Result.success());
		DebugLog.logDebug("CheckNewLandscapesWorker", "finished");
	}

	private void onWorkerCancel(ListenableFuture<ListenableWorker.Result> future) {

		DebugLog.logDebug("CheckNewLandscapesWorker", "onWorkerCancel");
		if (loadTask == null) {
			return;
		}

		loadTask.cancel();
		loadTask = null;

	}
}
