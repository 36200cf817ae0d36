/*
 * Daily WorkManager job that purges the weather cache. enqueue registers a unique periodic
 * request. startWork hands WorkManager a future, starts the purge task through YoHost.post, and
 * completes the future from the task's finish signal.
 */
package yo.host.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import app.core.DebugLog;

import yo.host.YoHost;
import yo.lib.model.weather.cache.WeatherCachePurgeTask;

/**
 * Runs the weather cache purge once a day, on the main thread where tasks run.
 */
public class WeatherCachePurgeWorker extends ListenableWorker {

	public WeatherCachePurgeWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	/**
	 * With KEEP an existing daily schedule is not replaced.
	 */
	public static void enqueue(Context context) {
		DebugLog.logDebug("WeatherCachePurgeWorker", "enqueue");
		// The tag and the unique work name are the same string, and the period is one day.
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WeatherCachePurgeWorker.class, 1, TimeUnit.DAYS).addTag("weather_cache_purge").build();
		WorkManager.getInstance(context).enqueueUniquePeriodicWork("weather_cache_purge", ExistingPeriodicWorkPolicy.KEEP, request);
	}

	@NonNull
	@Override
	public ListenableFuture<Result> startWork() {
		DebugLog.logDebug("WeatherCachePurgeWorker", "startWork");
		return CallbackToFutureAdapter.getFuture(completer -> {
			// getFuture's callback returns at once; the task runs later through YoHost.post, and
			// the future stays pending until the task finishes.
			YoHost.getInstance().post(() -> {
				WeatherCachePurgeTask task = new WeatherCachePurgeTask();
				// addOnce lets a single finish complete the future; isSuccess picks success or
				// failure, and a failed run is not rescheduled as a retry.
				task.onFinishSignal.addOnce(event -> completer.set(task.isSuccess() ? Result.success() : Result.failure()));
				task.start();
			});
			// The returned string only labels the future in its toString for debugging.
			return "WeatherCachePurgeWorker";
		});
	}
}
