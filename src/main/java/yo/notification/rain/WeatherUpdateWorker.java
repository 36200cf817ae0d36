/*
 * Weather update worker for the rain check, built on AbstractWeatherUpdateWorker. isReady gates
 * the run through checkWeather. prepareWork marks the rain controller as running and points the
 * update at the controller's location. setResultFuture reads the outcome to decide the running
 * flag and whether to reschedule. The controller and remote config controller come from YoHost at
 * construction. cancelWork stops the unique work named rain_check.
 */
package yo.notification.rain;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.DebugLog;
import app.core.DisplayInfo;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import rs.lib.util.CoreUtils;

import yo.host.YoHost;
import yo.host.options.NotificationOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.notification.AbstractWeatherUpdateWorker;
import yo.notification.FutureUtils;

/*
* Weather update worker of the rain notification check.
* The update runs only when checkWeather() allows it; while it runs,
* the controller is marked as running a check.
* */
public final class WeatherUpdateWorker extends AbstractWeatherUpdateWorker {
	public static final Companion Companion = new Companion(null);
	/**
	 * Shared with prepareWork and setResultFuture, which set and then update its running flag
	 * around each run.
	 */
	private final RainNotificationController rainController;
	private RemoteConfigController remoteConfigController;

	public WeatherUpdateWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
		super("RainCheckWeatherUpdateWorker", appContext, workerParams);
		YoHost host = YoHost.getInstance();
		RainNotificationController controller = host.getRainNotifier();
        rainController = controller;
		host = YoHost.getInstance();
		RemoteConfigController remoteConfigController = host.getRemoteConfigController();
		this.remoteConfigController = remoteConfigController;
	}

	/**
	 * Returns true only when all of these hold: rain notifications are on and this is not a
	 * desktop, a check is due or testing mode is on, it is not quiet hours, and the remote config
	 * flag rain_notification_checks_weather is true. Each refusal is logged.
	 */
	private boolean checkWeather() {
		boolean enabled = NotificationOptions.isRainEnabled() && !DisplayInfo.isDesktop;
        // The assertion only reports a disabled feature. In that case the enabled test below still
        // makes the method return false.
        CoreUtils.assertTrue(enabled, "Ouch!");

		boolean isTimeForCheck;
		// Testing mode forces a check even when needsRainCheck reports that none is due.
		if (!this.rainController.needsRainCheck() && !this.rainController.isTesting()) {
			isTimeForCheck = false;
		} else {
			isTimeForCheck = true;
		}

		if (enabled && isTimeForCheck) {
			// Quiet hours are tested before the remote config flag, so a silent period cancels the
			// run without reading the config.
			boolean isSilenceTime = this.rainController.isQuietHours();
			if (isSilenceTime) {
				DebugLog.logDebug("RainCheckWeatherUpdateWorker", "checkWeather: isSilenceTime=" + isSilenceTime + ". Cancelling ...");
				return false;
			}

			boolean weatherRequestsAllowed = remoteConfigController.getConfigBoolean("rain_notification_checks_weather");
			if (!weatherRequestsAllowed) {
				DebugLog.logDebug("RainCheckWeatherUpdateWorker", "checkWeather: weatherRequestsAllowed=false. Cancelling ...");
				return false;
			}

			return true;
		}

		DebugLog.logDebug("RainCheckWeatherUpdateWorker", "checkWeather: enabled=" + enabled + ", isTimeForCheck=" + isTimeForCheck + ". Cancelling ...");
		return false;
	}

	@Override
	protected void setResultFuture(@NonNull ListenableFuture<Result> future) {
		// A cancelled future is never read, so result stays null. Null matches neither retry nor
		// failure, so the running flag clears and nothing is rescheduled.
		boolean cancelled = future.isCancelled();
		Result result = cancelled ? null : FutureUtils.safeGet(future);
		DebugLog.logDebug("RainCheckWeatherUpdateWorker", "onFinished: cancelled=" + cancelled + ", result=" + result);
		// The running flag stays set only for Result.retry(); any other result clears it.
		rainController.setCheckRunning(Intrinsics.areEqual(result, ListenableWorker.Result.retry()));
		// On retry the flag stays set and no automatic check is scheduled; success also ends
		// without scheduling, after the flag is cleared.
		if (Intrinsics.areEqual(result, ListenableWorker.Result.retry())) {
			return;
		}
		// Only Result.failure() schedules the next automatic check.
		if (result != null && Intrinsics.areEqual(result, ListenableWorker.Result.failure())) {
			rainController.scheduleAutomaticCheckIfEnabled();
		}
	}

	@Override
	protected void prepareWork() {
		DebugLog.logDebugFormatIfEnabled("RainCheckWeatherUpdateWorker", "doOnStartWork");
		// Set here; setResultFuture clears it unless the result is Result.retry().
		rainController.setCheckRunning(true);
		// The weather update runs for the location the rain controller holds.
		setLocation(rainController.getLocation());
	}

	@Override
	protected boolean isReady() {
		return checkWeather();
	}

	public static final class Companion {
		private Companion() {
		}

		/**
		 * Only work enqueued under the unique name rain_check is cancelled; work under other names
		 * is left untouched.
		 */
		public final void cancel(@NonNull Context context) {
			DebugLog.logDebug("RainCheckWeatherUpdateWorker", "cancel");
			WorkManager workManager = WorkManager.getInstance(context);
			workManager.cancelUniqueWork("rain_check");
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	/**
	 * Static entry point that delegates to the companion's cancel.
	 */
	public static final void cancelWork(Context context) {
		Companion.cancel(context);
	}
}
