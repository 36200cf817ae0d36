/*
 * WorkManager worker that runs the temperature leap check from inside a host load request.
 * startWork builds its future with CallbackToFutureAdapter, and the resolver hands requestLoad a
 * callback. That callback stores the completer in a field, shows a toast while Debug2.isEnabled is
 * set, then calls finishWork. finishWork's completeWork runs performTemperatureLeapCheck and
 * resolves the future with success. The completer has to be stored before completeWork runs,
 * because completeWork reads it only from the field.
 */
package yo.notification.temperatureleap;

import android.content.Context;
import android.widget.Toast;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import app.core.DebugLog;

import rs.lib.mp.Callback;
import rs.lib.core.Debug2;

import yo.host.YoHost;
import yo.host.migration2.HostLoadTask;
import yo.host.worker.MainThreadExecutor;

public final class NotificationWorker extends ListenableWorker {

    /**
     * Null until the load callback sets it.
     */
    private CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    public NotificationWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    private final void completeWork() {
        YoHost host = YoHost.getInstance();
        host.getTemperatureLeapNotifier().performTemperatureLeapCheck();

        // Success is reported only after the check has returned.
        completer.set(ListenableWorker.Result.success());
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        DebugLog.logDebug("temperatureleap.NotificationWorker", "startWork");
        ListenableFuture future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver() {
            @Override
            public final HostLoadTask attachCompleter(CallbackToFutureAdapter.Completer completer) {
                return YoHost.getInstance().requestLoad(new Callback() {
                    @Override
                    public void run() {
                        NotificationWorker worker = NotificationWorker.this;
                        CallbackToFutureAdapter.Completer workCompleter = completer;
                        NotificationWorker.setCompleter(worker, workCompleter);
                        if (Debug2.isEnabled) {
                            // Duration 1 is Toast.LENGTH_LONG.
                            Toast.makeText(NotificationWorker.this.getApplicationContext(), "Tomorrow temperature check ...", 1).show();
                        }

                        NotificationWorker.finishWork(NotificationWorker.this);
                    }
                });
            }
        });
        // The listener runs on the main thread executor once the future is done, however it ended.
        future.addListener(new CompletionListener(), MainThreadExecutor.Companion.getInstance());

        return future;
    }

    public static final void finishWork(NotificationWorker worker){
        worker.completeWork();

    }
    public static final void setCompleter(NotificationWorker worker, CallbackToFutureAdapter.Completer completer){
        worker.completer = completer;
    }

}
