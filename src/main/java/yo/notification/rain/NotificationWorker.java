/*
 * WorkManager worker that runs the rain check inside its future's resolver. It calls checkForRain
 * on the host's rain controller, which is fetched from YoHost once at construction. It then
 * completes the future with success and clears the controller's running flag. When debugging is
 * enabled, a toast announces the check.
 */
package yo.notification.rain;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.DebugLog;
import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.core.Debug2;

import yo.host.YoHost;

public final class NotificationWorker extends ListenableWorker {
	private final RainNotificationController rainController;

	public NotificationWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
		super(appContext, workerParams);
		rainController = YoHost.getInstance().getRainNotifier();
	}

	@NonNull
	@Override
	public ListenableFuture<Result> startWork() {
		DebugLog.logDebug("RainCheckWorker", "startWork");
		if (Debug2.isEnabled) {
			Toast.makeText(getApplicationContext(), "Rain check ...", Toast.LENGTH_LONG).show();
		}
		// CallbackToFutureAdapter calls attachCompleter inside getFuture on the calling thread, so
		// the check has finished before startWork returns. The returned object only tags the
		// future for debugging.
		ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
			@Override
			public final Object attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
				NotificationWorker.this.rainController.checkForRain();

				completer.set(Result.success());

				// The flag is cleared after the future is set. If checkForRain throws, getFuture
				// fails the future, and neither the success result nor the flag reset happens.
				NotificationWorker.this.rainController.setCheckRunning(false);
				return NotificationWorker.this;
			}
		});

		// returns a ListenableFuture<Result> which will be set when background work is done
		return future;
	}

	public static final class Companion {
		private Companion() {
		}

		public Companion(DefaultConstructorMarker marker) {
			this();
		}
	}

	static {
		new Companion((DefaultConstructorMarker)null);
	}
}
