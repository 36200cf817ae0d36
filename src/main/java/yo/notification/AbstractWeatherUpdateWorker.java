/*
 * Runs a WorkManager job that refreshes the current weather and forecast for a location supplied
 * by a subclass. startWork calls prepareWork, then passes the host a runnable that stores the
 * completer and calls checkWeather. checkWeather starts a group of two weather loads and completes
 * the future with success, or retry if the group does not succeed. A listener on the future
 * cancels any unfinished loads once the future is done, then hands the future to the subclass.
 * setLocation must have been called, for example from prepareWork, before checkWeather runs.
 */
package yo.notification;

import android.content.Context;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.core.DebugLog;

import rs.lib.core.GlRunnable;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskGroup;
import rs.lib.util.CoreUtils;

import yo.host.migration2.HostLoadTask;
import yo.host.worker.MainThreadExecutor;
import yo.host.YoHost;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

public abstract class AbstractWeatherUpdateWorker extends ListenableWorker {
    /**
     * Assigned by the host callback just before startCheck; checkWeather completes the future only
     * through it, so it must be set first.
     */
    private CallbackToFutureAdapter.Completer<Result> completer;
    /**
     * Holds the running load group, or null when none is running; checkWeather asserts it is null,
     * so each worker runs one check at a time.
     */
    private TaskGroup loadTasks;
    private Location location;
    private final String logTag;

    public AbstractWeatherUpdateWorker(String myLogTag, Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        this.logTag = myLogTag;
    }

    /**
     * When false, the work is cancelled without loading the weather.
     */
    protected boolean isReady() {
        return true;
    }

    @Override
    public ListenableFuture<Result> startWork() {
        prepareWork();
        Data inputData = getInputData();
        String reason = (inputData.getString("reason") != null) ? inputData.getString("reason") : "Unknown";
        DebugLog.logDebugFormat(logTag, "startWork: reason=%s", reason);
        // The returned future completes only when checkWeather calls the completer: cancelled when
        // not ready, otherwise set when the load group finishes.
        ListenableFuture<Result> future = CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public HostLoadTask attachCompleter(CallbackToFutureAdapter.Completer<Result> completer) {
                return YoHost.getInstance().requestLoad(new GlRunnable() {
                    @Override
                    public void run() {
                        setCompleter(AbstractWeatherUpdateWorker.this, completer);
                        startCheck(AbstractWeatherUpdateWorker.this);
                    }
                });
            }
        });
        // Runs on the main thread however the future ends, including cancellation by WorkManager;
        // the group's finish listeners are removed before cancel so its handler does not try to
        // set a result on a future that is already done.
        future.addListener(() -> {
            Task2 task = loadTasks;
            if (task != null && !task.isFinished()) {
                task.onFinishSignal.removeAll();
                task.cancel();
                loadTasks = null;
            }
            setResultFuture(future);
        }, MainThreadExecutor.Companion.getInstance());
        return future;
    }

    /**
     * Runs additional configuration before the work starts.
     */
    abstract protected void prepareWork();

    abstract protected void setResultFuture(ListenableFuture<Result> future);

    protected final void setLocation(Location value) {
        this.location = value;
    }

    private void checkWeather() {
        DebugLog.logVerboseFormat(logTag, "checkWeather");
        CoreUtils.assertNull(loadTasks, "Ouch!");
        // When not ready, the future is cancelled and no weather requests are made.
        if (!isReady()) {
            completer.setCancelled();
            return;
        }
        CoreUtils.assertNotNull(location, "Location null");
        if (location == null) {
            return;
        }
        LocationWeather lw = location.weather;
        CurrentWeather cw = lw.current;

        ForecastWeather fw = lw.forecast;
        final TaskGroup group = new TaskGroup();
        WeatherRequest currentWeatherRequest = cw.createRequest();
        // Both requests may be answered from the local cache instead of the network.
        currentWeatherRequest.setIgnoreLocalCache(false);
        group.add(new WeatherLoadTask(currentWeatherRequest), false, "successive");

        WeatherRequest forecastWeatherRequest = fw.createRequest();
        forecastWeatherRequest.setIgnoreLocalCache(false);
        group.add(new WeatherLoadTask(forecastWeatherRequest), false, "successive");

        this.loadTasks = group;

        group.onFinishSignal.addOnce(new Listener<Event>() {
            @Override
            public void onEvent(final Event e) {
                // If the group reports no success, retry asks WorkManager to run the work again
                // later under its backoff policy.
                Result result = Result.success();
                if (!group.isSuccess()) {
                    result = Result.retry();
                }
                completer.set(result);
            }
        });

        group.start();
    }

    /**
     * These static accessors expose private state to the anonymous callbacks and to other classes;
     * setCompleter must be called before startCheck.
     */
    public static void startCheck(AbstractWeatherUpdateWorker worker) {
        worker.checkWeather();
    }

    public static TaskGroup getLoadTasks(AbstractWeatherUpdateWorker worker) {
        return worker.loadTasks;
    }

    public static void setCompleter(AbstractWeatherUpdateWorker worker, CallbackToFutureAdapter.Completer<Result> completer) {
        worker.completer = completer;
    }

    public static CallbackToFutureAdapter.Completer getCompleter(AbstractWeatherUpdateWorker worker) {
        return worker.completer;
    }

    public static void setLoadTasks(AbstractWeatherUpdateWorker worker, TaskGroup loadTasks) {
        worker.loadTasks = loadTasks;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        // Creates a Companion instance at class load and discards it.
        new AbstractWeatherUpdateWorker.Companion(null);
    }
}
