/*
 * Hooks the temperature leap notifier into AbstractWeatherUpdateWorker through three methods.
 * isReady answers with the notifier's isLeapCheckAllowed. prepareWork picks the notifier's home
 * location for the weather update. setResultFuture reads the finished future and calls the
 * notifier's fail unless the result is retry or success.
 */
package yo.notification.temperatureleap;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.core.DebugLog;

import yo.host.YoHost;
import yo.notification.AbstractWeatherUpdateWorker;
import yo.notification.FutureUtils;

public final class WeatherUpdateWorker extends AbstractWeatherUpdateWorker {
	/**
	 * Taken from the host once in the constructor; all three hooks use this same object.
	 */
	private final TemperatureLeapNotifier2 updater;
	private static String logTag = "TemperatureLeapCheckWeatherUpdateWorker";

	static {
		new Companion(null);
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	public WeatherUpdateWorker(Context appContext, WorkerParameters workerParams) {
		// The tag passed up matches logTag.
		super("TemperatureLeapCheckWeatherUpdateWorker", appContext, workerParams);
		YoHost host = YoHost.getInstance();
		this.updater = host.getTemperatureLeapNotifier();
	}

	@Override
	protected void setResultFuture(ListenableFuture<ListenableWorker.Result> future) {
		boolean cancelled = future.isCancelled();
		ListenableWorker.Result result;
		// A cancelled future is not read with safeGet, so result stays null.
		if (cancelled) {
			result = null;
		} else {
			result = FutureUtils.safeGet(future);
		}

		DebugLog.logDebug(logTag, "onFinished: cancelled=" + cancelled + ", result=" + result);
		// Result.retry() returns without notifying; any other result but Result.success(),
		// including null, marks the notifier failed.
		if (Intrinsics.areEqual(result, ListenableWorker.Result.retry())) {
			return;
		} else if (!Intrinsics.areEqual(result, ListenableWorker.Result.success())) {
			this.updater.fail();
		}
	}

	@Override
	protected void prepareWork() {
		DebugLog.logDebugFormatIfEnabled(logTag, "doOnStartWork");
		// The weather of the notifier's home location is loaded; setResultFuture decides whether
		// fail() is called.
		setLocation(this.updater.getHomeLocation());
	}

	@Override
	protected boolean isReady() {
		// Readiness is decided only by the notifier; the worker adds no checks of its own.
		return this.updater.isLeapCheckAllowed();
	}
}
