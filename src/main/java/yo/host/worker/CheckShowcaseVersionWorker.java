/*
 * Refreshes the landscape showcase from the network on a schedule and, after a successful refresh,
 * may enqueue CheckNewLandscapesWorker. enqueue() sets up a unique periodic job that needs a
 * connected network, and enqueueDelayed() sets up a separate one-time run. startWork() posts
 * checkForUpdates() to the host thread. That method starts the repository's update task and
 * completes the work with retry on error or success otherwise. updateTask is shared between these
 * steps and the cancel path, which cancels it on the main thread when the future is cancelled.
 */
package yo.host.worker;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.core.Debug2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.host.options.GeneralOptions;
import yo.host.YoHost;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.repository.YoRepository;

public class CheckShowcaseVersionWorker extends ListenableWorker {
	private Task2 updateTask;

	public CheckShowcaseVersionWorker(Context context, WorkerParameters params) {
		super(context, params);
		SystemContext.getInstance().getHandler();
	}

	public static void enqueue(Context context) {
		DebugLog.logDebug("CheckShowcaseVersionWorker", "enqueue");
		long interval;
		TimeUnit timeUnit;
		// Fast-check mode uses an hourly period instead of one of 25 hours.
		if (Debug2.isFastCheck) {
			interval = 60;
			timeUnit = TimeUnit.MINUTES;
		} else {
			interval = 25;
			timeUnit = TimeUnit.HOURS;
		}

		Constraints.Builder constraintsBuilder = new Constraints.Builder();
		constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
		Constraints constraints = constraintsBuilder.build();
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(CheckShowcaseVersionWorker.class, interval, timeUnit).addTag("showcase").setConstraints(constraints).build();

		// KEEP leaves an existing periodic schedule untouched, so a changed interval applies only
		// once the old schedule is gone.
		WorkManager.getInstance(context).enqueueUniquePeriodicWork("showcase", ExistingPeriodicWorkPolicy.KEEP, request);
	}

	public static void enqueueDelayed(long delay, Context context) {
		WorkManager manager = WorkManager.getInstance(context);
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker.class).setInitialDelay(delay, TimeUnit.MILLISECONDS).build();
		// REPLACE uses its own unique name, separate from the periodic "showcase" schedule, so only
		// whatever one-time work is still pending under it is replaced.
		manager.enqueueUniqueWork("showcase_delayed", ExistingWorkPolicy.REPLACE, request).getResult();
	}

	private void checkForUpdates(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
		DebugLog.logDebug("CheckShowcaseVersionWorker", "checkForUpdates: ...");
		// A second check while an update is in flight trips the assertion and is then reported as
		// success without starting anything.
		CoreUtils.assertTrue(updateTask == null, "Task is already running");
		if (updateTask != null) {
			completer.set(ListenableWorker.Result.success());
			return;
		}

		if (!LandscapeShowcaseRepository.sIsEnabled) {
			completer.set(ListenableWorker.Result.success());
			return;
		}

		if (!LandscapeShowcaseRepository.sIsEnabled) {
			completer.set(ListenableWorker.Result.success());
			return;
		}

		updateTask = YoRepository.geti().getShowcaseRepository().requestUpdateTask();
		updateTask.onFinishSignal.addOnce(new Listener<Event>() {
			@Override
			public void onEvent(Event e) {
				// The field is copied and cleared first, so cancelWork() called after this point
				// finds nothing to cancel.
				CoreUtils.assertNotNull(updateTask, "task is null");
				Task2 task = updateTask;
				if (task != null) {
					updateTask = null;

					// A cancelled task leaves the completer unset.
					if (task.isCancelled()) {
						return;
					}
					
					boolean ok = task.getError() == null;

					DebugLog.logDebugFormat("CheckShowcaseVersionWorker", "doCheckForUpdates: finished ok=%b", ok);

					if (!ok) {
						// A failed update asks WorkManager to retry with backoff rather than
						// failing the job.
						completer.set(ListenableWorker.Result.retry());
						return;
					}

					CheckShowcaseVersionWorker.this.scheduleLandscapesCheck();

					completer.set(ListenableWorker.Result.success());
				}
			}
		});

		// The repository may return a task that is already running, which is then only observed.
		if (!updateTask.isRunning()) {
			updateTask.start();
		}
	}

	private void cancelWork() {
		DebugLog.logDebug("CheckShowcaseVersionWorker", "onWorkerCancel");
		if (updateTask == null) {
			return;
		}

		updateTask.cancel();
		updateTask = null;
	}

	private void scheduleLandscapesCheck() {
		if (!LandscapeShowcaseRepository.sIsEnabled) {
			return;
		}

		boolean pending = false;
		// While a new-landscapes notification is pending, no further check is queued.
		pending = GeneralOptions.getPrefBoolean("new_landscapes_notification_pending", false);
		if (pending) {
			return;
		}

		long now = DateUtil.now();
		long scheduled = GeneralOptions.getPrefLong("new_landscapes_check_gmt", 0);
		// On the first call the check time is set one purge interval ahead instead of now.
		if (scheduled == 0L) {
			scheduled = now + GeneralOptions.purgeIntervalMs;
			GeneralOptions.setPrefLong("new_landscapes_check_gmt", scheduled);
		}

		// In fast-check mode, and for installs with a version code below 644, the time is compared
		// with now, so every successful refresh enqueues the check. Otherwise the stored time
		// applies: right after the first refresh it lies one purge interval ahead, so nothing is
		// enqueued until that interval has passed.
		long expected = now;
		if (!Debug2.isFastCheck && GeneralOptions.getInstallVersionCode() >= 644) {
			expected = scheduled;
		}
		if (now >= expected) {
			CheckNewLandscapesWorker.enqueue(CheckShowcaseVersionWorker.this.getApplicationContext());
		}

	}

	@Override
	public ListenableFuture<ListenableWorker.Result> startWork() {
		DebugLog.logDebug("CheckShowcaseVersionWorker", "startWork");
		ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<ListenableWorker.Result>() {
			@Override
			public Object attachCompleter(CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer) {
				YoHost.getInstance().post(new Runnable() {
					@Override
					public void run() {
						checkForUpdates(completer);

					}
				});
				return CheckShowcaseVersionWorker.this;
			}
		});

		future.addListener(new Runnable() {
			@Override
			public void run() {
				if (future.isCancelled()) {
					cancelWork();
				}
			}
		}, MainThreadExecutor.Companion.getInstance());
		return future;
	}
}
