/*
 * One host object per process, created by start, builds its parts and launches a HostLoadTask.
 * When the task finishes, onLoadFinish either records startupError or runs startServices, which
 * wires location, notifications, remote config, jobs and widgets to the model. It then drains the
 * callbacks that requestLoad and its many aliases queued. The StartupCondition fields are all one
 * object, loadRequester, so every waiter shares the single load. Other shared state: the running
 * options saves with the callbacks waiting on them, and the cached wallpaper and
 * ongoing-notification flags, whose signals fire only on a real change; none of the lists or sets
 * is synchronized.
 */
package yo.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import okhttp3.OkHttpClient;

import app.core.DebugLog;
import app.core.SystemContext;
import app.eventloop.MainThreadDispatcher;
import app.events.Signal;

import rs.lib.core.Analytics2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.GlRunnable;
import rs.lib.mp.AnalyticsSink;
import rs.lib.mp.ReadyCallback;
import rs.lib.mp.StartupCondition;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.net.HttpClientHolder;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.host.billing.BillingController;
import yo.host.geolocation.GoogleGeoLocationMonitor;
import yo.host.job.JobsController;
import yo.host.migration2.HostLoadTask;
import yo.host.model.HostModel;
import yo.host.options.GeneralOptions;
import yo.host.options.LocationIdStore;
import yo.host.options.NotificationOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.sensor.ForecastSelection;
import yo.host.state.StatsTracker;
import yo.lib.model.location.LocationManager;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LocationServer;
import yo.lib.model.weather.model.MomentWeather;
import yo.host.service.OngoingNotificationService;
import yo.notification.NotificationHelper;
import yo.notification.rain.RainNotificationController;
import yo.notification.temperatureleap.TemperatureLeapNotifier2;
import yo.widget.WidgetHost;

/**
 * The app's host, one per process, started by the Application class. It runs the start-up chain
 * (HostLoadTask: remote config, locale, options, then the model) and, once that has finished,
 * starts the controllers that screens, widgets, notifications and jobs share. Callers wait for
 * the load through whenReady/requestLoad or the StartupCondition handed to activities.
 */
public class YoHost {

    /**
     * Told when the screen orientation changes; the argument is true for portrait.
     */
    public interface OrientationListener {
        void onOrientationChange(boolean isPortrait);
    }

    /**
     * readWallpaperInstalled compares every running service's class name against this exact
     * string.
     */
    private static final String WALLPAPER_SERVICE = "yo.wallpaper.Wallpaper";

    /**
     * Assigned once by start and never reset here; getInstance throws while it is null, so
     * isInitialized lets callers check first.
     */
    private static YoHost instance;

    /**
     * Sets up the system context and the host, then starts the load. Must run once, on the main
     * thread.
     */
    public static void start(Application application) {
        // A second call throws instead of replacing the host, so the lifecycle callbacks and the
        // screen receiver are never registered twice.
        if (instance != null) {
            throw new IllegalStateException("YoHost already started");
        }
        // The error log and the system context (the main thread's clock) come first: the fields
        // below use them.
        ErrorLogger.initialize(new HostComponentFactory().createLogSink());
        SystemContext.init(application);
        // Assigned before YoRepository.init and the constructor run, so anything they create
        // already finds a client in HttpClientHolder.
        HttpClientHolder.client = new OkHttpClient();
        YoRepository.init();
        // The field is set before load runs, because code reached from the load (OptionsMigrator,
        // for one) calls getInstance.
        instance = new YoHost(application);
        instance.load();
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static YoHost getInstance() {
        if (instance == null) {
            throw new IllegalStateException("YoHost is not started");
        }
        return instance;
    }

    /**
     * get and geti are the same lookup as getInstance under other names, and both throw before
     * start.
     */
    public static YoHost get() {
        return getInstance();
    }

    public static YoHost geti() {
        return getInstance();
    }

    private final Application context;
    /**
     * Makes the analytics sink, the asset source and the location monitor; start builds its own
     * factory only for the log sink.
     */
    public final HostComponentFactory platformFactory = new HostComponentFactory();
    private final RemoteConfigController remoteConfig;
    private final ConfigurationHandler configurationHandlerInstance;
    /**
     * Registered as lifecycle callbacks in the constructor; its state backs isPaused and
     * isExiting, and its stateListeners trigger the wallpaper check.
     */
    private final ActivityStateTracker activityTracker = new ActivityStateTracker();
    private final DownloadScheduler downloadScheduler = new DownloadScheduler();
    private final StatsTracker statsTracker = new StatsTracker();
    private final RandomLocationController randomLocationController = new RandomLocationController();
    private final JobsController jobController = new JobsController();
    private final WidgetHost widgetHost;
    /**
     * This field, temperatureLeapNotifier and panelHost stay null until a successful load runs
     * startServices, so their getters return null before then.
     */
    private RainNotificationController rainNotifier;
    private TemperatureLeapNotifier2 temperatureLeapNotifier;
    private ForecastSelection panelHost;
    /**
     * Written only through setModel; startServices dereferences it, so it must be set by the time
     * the load succeeds.
     */
    private HostModel model;
    private HostLoadTask loadTask;
    /**
     * Filled by requestLoad while the load is pending, and emptied in one pass by onLoadFinish.
     */
    private final List<GlRunnable> loadCallbacks = new ArrayList<>();
    /**
     * These callbacks wait until runningWork, the options save tasks seen by workLaunchListener,
     * is empty.
     */
    private final List<Function0<Unit>> workFinishedCallbacks = new ArrayList<>();
    private final Set<Task2> runningWork = new HashSet<>();
    private final ArrayList<OrientationListener> orientationListeners = new ArrayList<>();
    /**
     * The last seen Configuration orientation constant, so listeners hear only real changes.
     */
    private int orientation;
    /**
     * This flag and ongoingNotificationActive are caches that the update methods compare against
     * before dispatching.
     */
    private boolean wallpaperInstalled;
    private boolean ongoingNotificationActive;

    /**
     * eventsLogger is the same sink object as analytics, and Analytics2 is given it too.
     */
    public final AnalyticsSink analytics;
    public final AnalyticsSink eventsLogger;

    /**
     * Done once the host has loaded; asking it (whenDone, request) starts the load if needed.
     * Activities take it under the name they know it by.
     */
    public final StartupCondition loadRequester = new StartupCondition() {
        @Override
        public boolean isReady() {
            // True once the load task has finished, whether it succeeded or failed.
            return isLoadFinished();
        }

        @Override
        public void whenReady(ReadyCallback onReady) {
            // Wraps the ReadyCallback as a GlRunnable, so it follows requestLoad's rules: it runs
            // at once or is queued, and it triggers a load if none was started.
            requestLoad(onReady::run);
        }
    };
    /**
     * These four fields are the same object as loadRequester, so waiting on any of them waits on
     * the single host load.
     */
    public final StartupCondition activityController = loadRequester;
    public final StartupCondition threadController = loadRequester;
    public final StartupCondition startupCondition = loadRequester;
    public final StartupCondition configurationHandler = loadRequester;

    /**
     * All five signals are dispatched with a null event; listeners learn only that something
     * happened and read the state from the host.
     */
    public final Signal<Event> screenOnSignal = new Signal<>();
    public final Signal<Event> screenOffSignal = new Signal<>();
    public final Signal<Event> notificationSignal = new Signal<>();
    public final Signal<Event> onWallpaperInstalledChange = new Signal<>();
    public final Signal<Event> onOngoingNotificationChange = new Signal<>();

    /**
     * Set when the load failed; the main screen shows it.
     */
    public Exception startupError;
    public MomentWeather momentWeather;
    public MomentWeather debugWeather;
    public String debugSeasonId;

    /**
     * Each options save that is launched after startServices is tracked until it finishes; saves
     * launched earlier are never added.
     */
    private final Listener<Event> workLaunchListener = event -> {
        Task2 task = ((TaskEvent) event).getTask();
        runningWork.add(task);
        // addOnce leaves no listener on the finished task; a task reported twice is stored once,
        // since runningWork is a set.
        task.onFinishSignal.addOnce(e -> onWorkFinished(task));
    };

    /**
     * Fires on every options change, but updateOngoingNotification does nothing unless the enable
     * option actually flipped.
     */
    private final Listener<Event> optionsChangeListener = event -> updateOngoingNotification();

    /**
     * Re-queries the running services on each activity state change, so a wallpaper set or removed
     * elsewhere is noticed the next time an activity changes state.
     */
    private final Listener<Event> activityStateListener = event -> updateWallpaperInstalled();

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only these two actions; any other intent is ignored.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                screenOnSignal.dispatch(null);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                screenOffSignal.dispatch(null);
            }
        }
    };

    private YoHost(Application application) {
        context = application;
        orientation = application.getResources().getConfiguration().orientation;
        analytics = platformFactory.createAnalyticsSink();
        eventsLogger = analytics;
        Analytics2.initialize(analytics);
        // Created before the load: it installs the locale ready condition that HostLoadTask runs.
        configurationHandlerInstance = new ConfigurationHandler();
        remoteConfig = new RemoteConfigController(platformFactory.createAssetSource());
        widgetHost = new WidgetHost(application);
        application.registerActivityLifecycleCallbacks(activityTracker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The system delivers screen on and off broadcasts only to receivers registered at run
        // time, so it is done here.
        application.registerReceiver(screenReceiver, filter);
    }

    private void load() {
        DebugLog.logInfo("YoHost.load()");
        // Each call makes a fresh task; start calls this once, and requestLoad calls it only while
        // loadTask is null.
        loadTask = new HostLoadTask();
        loadTask.onFinishSignal.addOnce(event -> onLoadFinish());
        loadTask.start();
    }

    /**
     * Starts what the model has to exist for, then runs the callbacks that waited for the load.
     */
    private void onLoadFinish() {
        // A failed load leaves the services unstarted but still runs the waiting callbacks, so
        // they must check startupError themselves.
        if (!loadTask.isSuccess()) {
            startupError = new IllegalStateException("Host load failed, error=" + loadTask.getError());
            ErrorLogger.recordException(startupError);
        } else {
            startServices();
        }
        // The list is copied and cleared before the loop, so each callback runs exactly once and
        // can call requestLoad or whenReady without changing the list being walked.
        ArrayList<GlRunnable> callbacks = new ArrayList<>(loadCallbacks);
        loadCallbacks.clear();
        for (GlRunnable callback : callbacks) {
            callback.run();
        }
    }

    private void startServices() {
        // Order matters here: the client id must exist before configureServers and
        // LocationServer.init, which take it from GeneralOptions.
        downloadScheduler.subscribe();
        // A first start has no client id yet; the servers get it with each request.
        if (GeneralOptions.getClientId() == null) {
            GeneralOptions.setClientId(UUID.randomUUID().toString());
        }
        model.configureServers();
        // The id is passed as a method reference, not a copied string.
        LocationServer.init(context, GeneralOptions::getClientId);
        model.getSubscription().startListening();
        // Only from this point on do options saves count for whenWorkFinished.
        Options.getRead().onSaveTaskLaunch.add(workLaunchListener);

        LocationManager locationManager = model.getLocationManager();
        GoogleGeoLocationMonitor geoLocationMonitor = new GoogleGeoLocationMonitor(locationManager, context);
        geoLocationMonitor.setAndroidLocationMonitor(platformFactory.createLocationMonitor(context, LocationIdStore.getAndroidLocationMonitor()));
        // The monitor is attached to the manager before start is called on it.
        locationManager.setGeoLocationMonitor(geoLocationMonitor);
        locationManager.start();
        new LocationController().register();

        panelHost = new ForecastSelection();

        // Both flags are read directly, without dispatching; later changes go through the update
        // methods, which do dispatch. The listeners are added only after these baselines are set.
        ongoingNotificationActive = NotificationOptions.isEnable();
        // Brings the service in line with the option at start-up: started if it is on, stopped if
        // it is off.
        updateOngoingNotificationService();
        wallpaperInstalled = readWallpaperInstalled();
        Options.getRead().onChange.add(optionsChangeListener);
        activityTracker.stateListeners.add(activityStateListener);

        remoteConfig.start();
        jobController.startListening();
        rainNotifier = new RainNotificationController(context);
        rainNotifier.start();
        temperatureLeapNotifier = new TemperatureLeapNotifier2(context);
        temperatureLeapNotifier.start();
        new NotificationHelper(context).start();
        randomLocationController.refreshRandom();
        // The widget host is told last, once every controller it might ask for exists.
        widgetHost.onHostReady();
    }

    public boolean isLoadFinished() {
        // False before any load was started and while one runs.
        return loadTask != null && loadTask.isFinished();
    }

    public HostLoadTask getLoadTask() {
        return loadTask;
    }

    /**
     * Runs the callback once the host has loaded: at once when it has, otherwise after the load,
     * which is started when it has not been. Returns the load task.
     */
    public HostLoadTask requestLoad(GlRunnable callback) {
        if (isLoadFinished()) {
            // Runs synchronously, on the caller's thread.
            callback.run();
            return loadTask;
        }
        // The callback is queued before load is called, so it is already in the list even if the
        // task finishes during start.
        loadCallbacks.add(callback);
        if (loadTask == null) {
            load();
        }
        return loadTask;
    }

    /**
     * whenReady, runWhenReady, whenLoaded and runAfterHostReady all end in requestLoad, so a
     * failed load still runs the runnable.
     */
    public void whenReady(Runnable runnable) {
        requestLoad(runnable::run);
    }

    public void runWhenReady(Runnable runnable) {
        whenReady(runnable);
    }

    public void whenLoaded(Runnable runnable) {
        whenReady(runnable);
    }

    public void runAfterHostReady(Runnable runnable) {
        whenReady(runnable);
    }

    /**
     * Runs the callback when the options being saved are on disk: at once (posted to the main
     * thread) when no save is running.
     */
    public void whenWorkFinished(Function0<Unit> callback) {
        // Example: saves A and B are running. A finishes and the set holds B, so nothing runs; B
        // finishes, the set is empty and the callback runs.
        workFinishedCallbacks.add(callback);
        if (runningWork.isEmpty()) {
            // Even when nothing is running, the callback is posted and not called in place, so it
            // never runs inside the caller.
            post(this::runWorkFinishedCallbacks);
        }
    }

    public void whenWorkFinished(Runnable callback) {
        whenWorkFinished(() -> {
            callback.run();
            // Kotlin's Function0<Unit> needs a return value, so the Runnable is wrapped to return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    private void onWorkFinished(Task2 task) {
        runningWork.remove(task);
        if (runningWork.isEmpty()) {
            runWorkFinishedCallbacks();
        }
    }

    private void runWorkFinishedCallbacks() {
        // Checked again when the posted call runs: if a save began after the post, the callbacks
        // wait for that save.
        if (!runningWork.isEmpty()) return;
        // Copied and cleared for the same reason as in onLoadFinish: a callback may add another
        // one.
        ArrayList<Function0<Unit>> callbacks = new ArrayList<>(workFinishedCallbacks);
        workFinishedCallbacks.clear();
        for (Function0<Unit> callback : callbacks) {
            callback.invoke();
        }
    }

    public void post(Runnable runnable) {
        // Queues the runnable on SystemContext's handler, so it runs after the current call
        // returns.
        SystemContext.getInstance().getHandler().post(runnable);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // The handler is told about every change, including ones that leave the orientation alone,
        // such as night mode or locale.
        configurationHandlerInstance.onConfigurationChanged(newConfig);
        if (newConfig.orientation == orientation) return;
        orientation = newConfig.orientation;
        // Any value other than portrait, for example ORIENTATION_LANDSCAPE, reaches the listeners
        // as false.
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        // The loop walks a copy, so a listener may remove itself during the call.
        for (OrientationListener listener : new ArrayList<>(orientationListeners)) {
            listener.onOrientationChange(isPortrait);
        }
    }

    public void addOrientationListener(OrientationListener listener) {
        // Nothing stops a listener being added twice: it is then called twice, and each remove
        // call takes out one entry.
        orientationListeners.add(listener);
    }

    public void removeOrientationListener(OrientationListener listener) {
        orientationListeners.remove(listener);
    }

    /**
     * The system keeps a live wallpaper's service bound while it is the wallpaper.
     */
    private boolean readWallpaperInstalled() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Since Android 8.0 this list holds only the calling app's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (WALLPAPER_SERVICE.equals(info.service.getClassName())) return true;
        }
        return false;
    }

    private void updateWallpaperInstalled() {
        boolean installed = readWallpaperInstalled();
        // No signal is sent unless the installed state flipped.
        if (installed == wallpaperInstalled) return;
        wallpaperInstalled = installed;
        onWallpaperInstalledChange.dispatch(null);
    }

    /**
     * The ongoing forecast notification lives as long as its service runs: started while the option
     * is on, stopped when it goes off.
     */
    private void updateOngoingNotificationService() {
        Intent intent = new Intent(context, OngoingNotificationService.class);
        if (ongoingNotificationActive) {
            // On API 26 and later this is a foreground start, and the service must then call
            // startForeground within a few seconds; on older systems ContextCompat uses a plain
            // startService.
            ContextCompat.startForegroundService(context, intent);
        } else {
            // Stopping a service that is not running just returns false.
            context.stopService(intent);
        }
    }

    private void updateOngoingNotification() {
        boolean active = NotificationOptions.isEnable();
        if (active == ongoingNotificationActive) return;
        // The cache is set before the service changes and the two signals fire, so listeners that
        // read isOngoingNotificationActive already see the new value.
        ongoingNotificationActive = active;
        updateOngoingNotificationService();
        onOngoingNotificationChange.dispatch(null);
        notificationSignal.dispatch(null);
    }

    /**
     * True while the app's live wallpaper is the installed wallpaper.
     */
    public boolean isWallpaperInstalled() {
        return wallpaperInstalled;
    }

    public boolean isOngoingNotificationActive() {
        return ongoingNotificationActive;
    }

    public boolean isPaused() {
        // Reads the tracker's state as the lifecycle callbacks last set it.
        return activityTracker.state == ActivityStateTracker.STATE_BACKGROUND;
    }

    /**
     * True while no activity of the app is started: the screens that are torn down now are
     * leaving with the app.
     */
    public boolean isExiting() {
        return activityTracker.state == ActivityStateTracker.STATE_BACKGROUND;
    }

    /**
     * True when the system restricts the app's background work (API 28 and later).
     */
    public boolean isBackgroundLimitActive() {
        // isBackgroundRestricted exists only from API 28, so older systems return false without
        // calling it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.isBackgroundRestricted();
    }

    public void downloadLocationInfo(String locationId, String clientItem) {
        jobController.downloadLocationInfo(locationId, clientItem);
    }

    public Application getContext() {
        return context;
    }

    public HostModel getModel() {
        return model;
    }

    public void setModel(HostModel model) {
        this.model = model;
    }

    /**
     * Returns the same model as getModel.
     */
    public HostModel getLicenseManager() {
        return model;
    }

    /**
     * getAppSettings, getRemoteConfig and getRemoteConfigController all return the one controller
     * built in the constructor.
     */
    public RemoteConfigController getAppSettings() {
        return remoteConfig;
    }

    public RemoteConfigController getRemoteConfig() {
        return remoteConfig;
    }

    public RemoteConfigController getRemoteConfigController() {
        return remoteConfig;
    }

    public RandomLocationController getRandomLocationController() {
        return randomLocationController;
    }

    /**
     * This and the two getters below return the same RandomLocationController as
     * getRandomLocationController.
     */
    public RandomLocationController getShortcutManager() {
        return randomLocationController;
    }

    public RandomLocationController getLandscapeManager() {
        return randomLocationController;
    }

    public RandomLocationController getOrganizerStrings() {
        return randomLocationController;
    }

    public ForecastSelection getPanelHost() {
        return panelHost;
    }

    public WidgetHost getWidgetUpdater() {
        return widgetHost;
    }

    public RainNotificationController getRainNotifier() {
        return rainNotifier;
    }

    public TemperatureLeapNotifier2 getTemperatureLeapNotifier() {
        return temperatureLeapNotifier;
    }

    public JobsController getJobController() {
        return jobController;
    }

    public DownloadScheduler getSessionManager() {
        return downloadScheduler;
    }

    public ActivityStateTracker getActivityTracker() {
        return activityTracker;
    }

    public StatsTracker getStatsTracker() {
        return statsTracker;
    }

    public BillingController getBillingController() {
        // Looked up through the stats tracker on each call; nothing is cached here.
        return statsTracker.getSubscriptionState();
    }

    public ConfigurationHandler getConfigurationHandler() {
        return configurationHandlerInstance;
    }

    public MainThreadDispatcher getMainThreadController() {
        // Comes from SystemContext, so it exists only after start has called SystemContext.init.
        return SystemContext.getInstance().mainThreadDispatcher;
    }

    private final yo.alarm.AlarmHelper alarmHelper = new yo.alarm.AlarmHelper();

    public yo.alarm.AlarmHelper getAlarmHelper() {
        return alarmHelper;
    }
}
