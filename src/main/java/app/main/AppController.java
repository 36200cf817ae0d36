/*
 * Runs the launch and the running life of a GL-drawn landscape screen that shows weather for a
 * selected location. preload() defers startPreload, which builds the controllers and a root
 * TaskGroup; the host-ready callback then creates the surface view, optionally sets up GDPR and
 * ads, and picks the first location. Once the surface exists, a nested GL group loads the UI
 * atlas, the stage textures and the landscape, and its completion runs afterPreload, finishPreload
 * and onAppReady. Work is split between the main-thread dispatcher and the GL EventLoop owned by
 * the surface view. Most posted callbacks recheck the disposing flag, because dispose can run
 * while they are queued. The Android lifecycle methods only start or stop content once preloading
 * has ended.
 */
package app.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.bitmap.BitmapManager;
import app.bitmap.PixelBuffer;
import app.events.Signal;
import app.events.ValueEvent;
import app.render.FrameRenderer;
import app.render.AsyncTask2;
import rs.lib.gl.control.UiManager;
import app.audio.AudioSession;
import app.core.thread.SubTask;
import app.eventloop.EventLoop;
import app.util.DeviceUtils;

import app.landscape2.Engine;
import app.landscape.catalog.LandscapeCatalog;
import app.controller.AppViewController;
import p.b.location.LocationModelHolder;
import p.b.promo.ScenarioController;
import app.ui.LocalTimeAnimator;
import app.ui.StageViewController;
import app.view.StageController;
import app.main.stage.screen.StageDebugController;
import app.view.StageSurfaceView;

import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.gl.sprite.TextureAtlasLoadTask;
import rs.lib.mp.Callback;
import rs.lib.mp.Analytics;
import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.core.RsError;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.core.DisplayDensity;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.stats.LaunchTracker;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.TaskGroup;
import app.text.layout.FontManager;
import rs.lib.mp.text.font.FontProvider;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;
import rs.lib.util.BoolFormat;
import rs.lib.util.CoreUtils;

import yo.activity.ActionQueue;
import yo.activity.GdprController;
import yo.activity.MainFragment;
import yo.activity.StartupTask;
import yo.activity.YoActivityInput;
import yo.app.view.ads.BannerController;
import yo.app.view.ads.InterstitialController;
import yo.app.view.ads.InterstitialOwner;
import yo.host.DpiUiLayer;
import yo.host.LocationPermissions;
import yo.host.RandomLandscapeManager;
import yo.host.RandomLocationController;
import yo.host.YoHost;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.controller.LocationSelectTask;
import yo.host.sensor.TiltSensorController;
import yo.host.geolocation.GeoLocationRequestTask;
import yo.host.geolocation.GoogleGeoLocationMonitor;
import yo.host.migration2.HostConfig;
import yo.host.migration2.SubscriptionStatus;
import yo.host.options.GeneralOptions;
import yo.host.options.PsiTimestamps;
import yo.host.stage.HostFontProvider;
import yo.host.skins.YoStageController;
import yo.host.skins.WaitScreenController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.ui.screen.wait.ProgressWaitPage;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.repository.Options;

/**
 * Abstract: a subclass supplies permission requests, orientation changes and onDisposeHook, which
 * finishPreload calls once the launch completes.
 */
@SuppressLint("RtlHardcoded")
public abstract class AppController {
	/**
	 * Gates the verbose "App.*" log lines only; it does not change behaviour.
	 */
	public static boolean debugLog;
	/**
	 * When true, the first refreshWeather call also starts a current-weather reload that reposts
	 * itself on the GL loop every 5000 ms.
	 */
	public static boolean weatherRefreshEnabled;
	protected Context context;
	/**
	 * Created in startPreload and nulled in dispose; getThreadController reaches the GL loop
	 * through its surfaceView, so that loop is unreachable before onHostReady sets the view and
	 * after dispose.
	 */
	private StageViewController stageHolder;
	/**
	 * Root launch group whose finish runs preloadFinishListener. The host watcher, surface-created
	 * task, location detection, landscape watcher, GL group and action queue are all added to it,
	 * so it finishes only when all of them have. afterPreload and dispose clear it.
	 */
	private TaskGroup preloadTask;
	/**
	 * Created on surface creation and added to preloadTask. It is held open by locationKnownTask
	 * until glOnLocationSelected has added the texture and landscape tasks. loadLandscape checks
	 * isFinished to decide whether a load joins it or starts on its own.
	 */
	private TaskGroup glPreloadTask;
	/**
	 * Landscape id resolved in onLocationSelected, with "#random" already turned into a concrete
	 * id, and read by glOnLocationSelected, which throws if it is still null.
	 */
	private String preloadLandscapeId;
	public TextureAtlasLoadTask tutorialTask;
	private StartupTask startupTask;
	protected ActionQueue actionQueue;
	private DpiUiLayer uiPreloadTask;
	/**
	 * Manual completion markers: each SubTask below keeps its parent group from finishing until
	 * some code calls done() on it.
	 */
	private SubTask preloadWatcherTask;
	private SubTask landscapeWatcherTask;
	private SubTask firstPermissionTask;
	private SubTask locationKnownTask;
	private Engine mainThreadRef;
	/**
	 * Non-null from onHostReady until the first surface creation completes, so a null value is
	 * also how a repeated surface creation is detected and logged.
	 */
	private Task2 surfaceCreatedTask;
	/**
	 * The location chosen during launch. The GL side and the wait-screen progress page read it
	 * after the main thread sets it.
	 */
	private String pendingLocationId;
	private AppViewController landscapeController;
	private YoStageController sceneController;
	private LocalTimeAnimator sleepController;
	private TiltSensorController screenController;
	private ScreenshotController screenshotController;
	private ScenarioController scenarioController;
	/**
	 * Set at the end of onHostReady. Until then onPause and onResume skip the geolocation accuracy
	 * calls.
	 */
	private boolean hostReady;
	/**
	 * Non-null once the repeating refresh has started, so a second refreshWeather call does not
	 * start a second loop.
	 */
	private Runnable weatherRefreshRunnable;
	private LandscapeLoadTask landscapeLoadTask;
	private YoStageLandscapeSelectTask landscapeSelectTask;
	private LocationSelectTask locationSelectTask;
	/**
	 * Both timers fire one tick 60000 ms after a restart. bannerTimer drives sleepTimerListener
	 * and resetTimer drives resetToHomeListener; pause() arms them and startContent stops them.
	 */
	private Timer bannerTimer;
	private Timer resetTimer;
	private AudioSession soundManager;
	private GdprController gdprController;
	private BannerController bannerController;
	private InterstitialController interstitialController;
	private InterstitialOwner interstitialOwner;
	/**
	 * Runs when the GDPR startup task ends. It returns if dispose already cleared the controller,
	 * logs the elapsed seconds (2500 ms gives 2.5), starts banners, then hands the finished task
	 * to the controller.
	 */
	private Task2.FinishCallback gdprFinishListener = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (AppController.this.gdprController == null) {
				return;
			}
			DebugLog.logInfo("gdprTaskSec=" + (DateUtil.now() - AppController.this.startupTask.getStartMs()) / 1000.0f);
			AppController.this.startAds();
			AppController.this.gdprController.onStartupTaskFinish(AppController.this.startupTask);
		}
	};
	/**
	 * Completion of the whole launch group. A cancelled group or a disposing app ends here;
	 * otherwise the UI atlas result is checked before afterPreload is posted.
	 */
	private Task2.FinishCallback preloadFinishListener = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent event) {
			if (AppController.debugLog) {
				DebugLog.logInfo("App.onPreloadFinish()");
			}
			if (event.getTask().isCancelled()) {
				if (AppController.debugLog) {
					DebugLog.logInfo("App.onPreloadFinish(), cancelled");
				}
				return;
			}
			if (AppController.this.disposing) {
				return;
			}
			// The UI layer exists but produced no atlas, so the launch cannot go on. Running out
			// of memory is rethrown as the original error with crash context. Any other failure is
			// stored in error, and uiReadySignal fires without afterPreload so listeners can read
			// it.
			if (AppController.this.uiPreloadTask != null && AppController.this.uiPreloadTask.getUiLayer() != null && AppController.this.uiPreloadTask.getUiLayer().getAtlas() == null) {
				RsError uiAtlasError = AppController.this.uiPreloadTask.getUiLayer().getError();
				if ("outOfMemory".equals(uiAtlasError.getId())) {
					ErrorLogger.putValue("source", "UiAtlas load error");
					ErrorLogger.putValue("uiDpiId", DisplayDensity.instance.getDensityNames()[DisplayInfo.uiDpiId]);
					throw ((OutOfMemoryError) uiAtlasError.getCause());
				}
				AppController.this.error = new RsError("error", "" + AppController.this.uiPreloadTask.dpiId);
				AppController.this.error.setDetails("uiAtlas load error, error=" + uiAtlasError + ", dpiId=" + AppController.this.uiPreloadTask.dpiId);
				AppController.this.uiReadySignal.dispatch(null);
				return;
			}
			// afterPreload touches the stage and the landscape, so it runs on the GL loop and
			// rechecks disposing there.
			AppController.this.getThreadController().post(() -> {
				if (AppController.this.disposing) {
					return;
				}
				AppController.this.afterPreload();
			});
		}
	};
	/**
	 * Builds the GL-side launch state the first time the surface reports creation. It removes
	 * itself from the event first so it is not called again.
	 */
	private Listener surfaceCreatedListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (AppController.debugLog) {
				DebugLog.logInfo("App.onGLSurfaceCreated()");
			}
			AppController.this.stageHolder.surfaceView.surfaceCreatedEvent.remove(AppController.this.surfaceCreatedListener);
			AppController.this.glPreloadTask = new TaskGroup();
			AppController.this.glPreloadTask.setName("App.myGlPreloadTask");
			AppController.this.locationKnownTask = new SubTask();
			AppController.this.locationKnownTask.setName("App.myLocationKnownTask");
			AppController.this.glPreloadTask.add(AppController.this.locationKnownTask);
			// Started but left open until glOnLocationSelected calls done(), which keeps
			// glPreloadTask, and so preloadTask, from finishing before the stage tasks exist.
			AppController.this.locationKnownTask.start();
			AppController.this.preloadTask.add(AppController.this.glPreloadTask);
			if (AppController.this.surfaceCreatedTask == null) {
				DebugLog.logSevere("App.onGLSurfaceCreated() called for the second time");
				return;
			}
			// The model must be created exactly once per controller; a second creation is treated
			// as a fatal state error.
			if (AppController.this.landscapeModel != null) {
				throw new RuntimeException("myModel is already created");
			}
			AppController.this.landscapeModel = new LocationModelHolder(AppController.this.launchId);
			AppController.this.landscapeModel.getMomentModel().day.setDebugSeasonId(YoHost.get().debugSeasonId);
			AppController.this.landscapeModel.getMomentModel().weatherController.setDebugWeather(YoHost.get().debugWeather);
			AppController.this.landscapeModel.setWeatherAutoUpdate(true);
			AppController.this.sleepController = new LocalTimeAnimator(AppController.this);
			// Kept in mainThreadRef so dispose can release the engine bound to this thread.
			AppController.this.mainThreadRef = Engine.create(Thread.currentThread());
			// Stores the suggested UI density id globally and applies it to the font manager in
			// one statement; the atlas error report later indexes the density names with it.
			AppController.this.stageHolder.getStage().getFontManager().setDpiId(DisplayInfo.uiDpiId = DisplayInfo.suggestUiDpiId(AppController.this.context));
			WaitScreenController waitController = new WaitScreenController(AppController.this.getStageHolder().getRenderer());
			waitController.name = "WaitScreenController.App";
			// The wait screen is drawn as an overlay of the landscape controller and sits on the
			// stage root until fadeOut.
			AppController.this.landscapeController.setOverlay(waitController);
			WaitScreen waitScreen = waitController.getScreen();
			Stage stage = AppController.this.getStageHolder().getSceneRoot();
			stage.name = "App stage";
			stage.addChild(waitScreen);
			waitScreen.setVisible(true);
			AppController.this.stageHolder.waitScreen = waitScreen;
			waitController.start();
			// The UI atlas load joins glPreloadTask, and its own finish callback continues with
			// glOnUiPreloadFinish.
			AppController.this.uiPreloadTask = AppController.this.createUiPreloadTask();
			AppController.this.uiPreloadTask.onFinishCallback = AppController.this.uiPreloadFinishListener;
			AppController.this.glPreloadTask.add(AppController.this.uiPreloadTask, true, "successive");
			stage.setBackgroundColor(1146545);
			// onHostReady may already have chosen a location before the surface existed;
			// glOnLocationKnown guards itself, so a second call from onLocationSelected's post is
			// only logged.
			if (AppController.this.pendingLocationId != null) {
				AppController.this.glOnLocationKnown();
			}
			// surfaceCreatedTask is completed on the main thread; nulling it afterwards marks the
			// creation as handled.
			SystemContext.get().mainThreadDispatcher.enqueue(() -> {
				if (AppController.this.surfaceCreatedTask == null) {
					DebugLog.logSevere("App.onGLSurfaceCreated() called for the second time");
					return null;
				}
				if (AppController.this.disposing) {
					return null;
				}
				AppController.this.surfaceCreatedTask.done();
				AppController.this.surfaceCreatedTask = null;
				return null;
			});
		}
	};
	/**
	 * After an interstitial or queued action closes, the wait screen still has to be faded out.
	 */
	private Runnable interstitialClosedCallback = () -> hideWaitScreen();
	/**
	 * Handles the info download that onHostReady starts for a startup location id missing from the
	 * collection. On cancel or error it falls back to the manager's current selection; on success
	 * it selects the downloaded id. It then removes itself so it runs once.
	 */
	private Listener locationDownloadListener = new Listener<Event>() {
		@Override
		public void onEvent(Event lde) {
			LocationInfoDownloadTask locationDownloadTask = (LocationInfoDownloadTask) ((TaskEvent) lde).getTask();
			LocationManager locationManager = YoHost.get().getModel().getLocationManager();
			locationDownloadTask.onFinishSignal.remove(this);
			if (locationDownloadTask.isCancelled() || locationDownloadTask.getError() != null) {
				String id = locationManager.getSelectedId();
				AppController.this.onLocationSelected(id);
				return;
			}
			String downloadedId = locationDownloadTask.getInfo().getId();
			locationManager.selectLocation(downloadedId);
			AppController.this.onLocationSelected(downloadedId);
		}
	};
	/**
	 * A cancelled geolocation request continues the launch with no location. Otherwise geolocation
	 * is switched on only if location services are on and fine location permission is granted. The
	 * task's locationInfo, possibly null, is then passed on.
	 */
	Listener geoDetectListener = (Listener<Event>) event -> {
		GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent) event).getTask();
		if (task.isCancelled()) {
			onFirstLocationKnown(null);
			return;
		}
		DebugLog.logInfo("onGeoLocationAutoDetectFinish()");
		if (DeviceUtils.isLocationEnabled(getContext()) && DeviceUtils.hasPermission(getContext(), "android.permission.ACCESS_FINE_LOCATION")) {
			YoHost.get().getModel().getLocationManager().setGeoLocationEnabled(true);
		}
		onFirstLocationKnown(task.locationInfo);
	};
	/**
	 * Passes whatever info the IP detection produced, possibly null, straight to
	 * onFirstLocationKnown.
	 */
	Listener ipDetectListener = (Listener<Event>) event -> onFirstLocationKnown(((LocationInfoDownloadTask) ((TaskEvent) event).getTask()).getInfo());
	/**
	 * Only a clean finish goes on to glOnUiPreloadFinish; errors surface through
	 * preloadFinishListener, which checks the atlas itself.
	 */
	private Task2.FinishCallback uiPreloadFinishListener = event -> {
		Task2 task = event.getTask();
		if (!isDisposing() && getThreadController() != null && !task.isCancelled() && task.getError() == null) {
			glOnUiPreloadFinish();
		}
	};
	/**
	 * Added in finishPreload. Reacts only to home or info changes, and only when no location
	 * selection is in flight, by rechecking the landscape on the main thread.
	 */
	private Listener locationDeltaListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (AppController.this.disposing) {
				return;
			}
			LocationDelta delta = (LocationDelta) ((ValueEvent) e).value;
			if ((delta.home || delta.info) && AppController.this.locationSelectTask == null) {
				SystemContext.get().mainThreadDispatcher.post(new Callback() {
					@Override
					public void run() {
						if (AppController.this.disposing) {
							return;
						}
						AppController.this.syncLandscape(false);
					}
				});
			}
		}
	};
	private Listener optionsChangeListener = (Listener<Event>) event -> applyShakeOption();
	private WaitScreen.FinishCallback waitFadeFinishCallback = z -> onWaitScreenFadeOut();
	/**
	 * Attached to subscription status changes in afterPreload. A change updates the forecast day
	 * limit and redraws the scene.
	 */
	private Listener weatherUpdateListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (AppController.this.disposing) {
				return;
			}
			AppController.this.onSubscriptionChange();
		}
	};
	/**
	 * Finish callback for selectLocationAtomic tasks. The field is cleared only if it still holds
	 * this task, since a newer selection may have replaced it. On success the GL queue is
	 * processed, then the main thread commits the id to the location manager, with "#home"
	 * selected as home.
	 */
	private Task2.FinishCallback preloadLocationFinishListener = new Task2.FinishCallback() {
		@Override
		public void onFinish(TaskEvent e) {
			LocationSelectTask task = (LocationSelectTask) e.getTask();
			if (task == AppController.this.locationSelectTask) {
				AppController.this.locationSelectTask = null;
			}
			if (!task.isCancelled() && task.getError() == null) {
				AppController.this.getThreadController().processQueue();
				final String locationId = task.getLocationId();
				SystemContext.get().mainThreadDispatcher.post(new Function0<Unit>() {
					@Override
					public Unit invoke() {
						LocationManager locationManager = YoHost.get().getModel().getLocationManager();
						boolean home = "#home".equals(locationId);
						locationManager.selectLocation(locationId, home);
						locationManager.apply();
						return null;
					}
				});
			}
		}
	};
	/**
	 * Registered by syncLandscape only while the landscape resolves to "#random" and the app is
	 * not paused; each switch reruns syncLandscape.
	 */
	private final Listener<Event> randomLandscapeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			DebugLog.logInfo("onRandomLandscapeChange(), currentId=" + YoHost.get().getRandomLocationController().getRandomLandscapeManager().getCurrentId());
			AppController.this.syncLandscape(false);
		}
	};
	/**
	 * Registered in onAppReady and removed in dispose.
	 */
	private Listener shakeListener = (Listener<Event>) event -> {
		DebugLog.logInfo("onShake()");
		getThreadController().post(() -> {
			if (isDisposing()) {
			}
		});
	};
	/**
	 * Fires when bannerTimer ticks after a minute in the background; the local time animation runs
	 * on the GL loop, and the tick is skipped once no loop exists.
	 */
	private Listener sleepTimerListener = new Listener<Event>() {
		@Override
		public void onEvent(Event e) {
			if (AppController.this.getThreadController() == null) {
				return;
			}
			AppController.this.getThreadController().post(() -> {
				AppController.this.sleepController.animateToLive();
			});
		}
	};
	/**
	 * Fires when resetTimer ticks. homeResetSignal is dispatched first on the timer's thread; the
	 * switch back to "#home" runs on the GL loop.
	 */
	private Listener resetToHomeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			DebugLog.logInfo("onResetToHomeTick");
			AppController.this.homeResetSignal.dispatch(null);
			if (AppController.this.getThreadController() == null) {
				return;
			}
			AppController.this.getThreadController().post(() -> {
				AppController.this.selectLocationAtomic("#home", false);
			});
		}
	};
	/**
	 * Launch and lifecycle signals. They are dispatched with a null payload; firstFrameSignal and
	 * waitScreenHiddenSignal fire on the main thread.
	 */
	public Signal firstFrameSignal = new Signal<>();
	public Signal hostReadySignal = new Signal<>();
	public Signal waitScreenHiddenSignal = new Signal<>();
	public Signal uiReadySignal = new Signal<>();
	public Signal startSignal = new Signal<>();
	public Signal stopSignal = new Signal<>();
	public Signal resumeSignal = new Signal<>();
	public Signal pauseSignal = new Signal<>();
	public Signal nativeWindowOpenSignal = new Signal<>();
	public Signal nativeWindowClosedSignal = new Signal<>();
	public Signal destroySignal = new Signal<>();
	public Signal disposeSignal = new Signal<>();
	/**
	 * onHostReady reads locationId and isPlainLaunch; finishPreload reads localDay and time, where
	 * 0 means not given.
	 */
	public YoActivityInput startupOptions = new YoActivityInput();
	/**
	 * Set only when the UI atlas fails to load for a reason other than memory.
	 */
	public RsError error = null;
	protected Fragment fragment;
	private ViewGroup container;
	/**
	 * The shown code branches on 1, 2 and 3: 1 enables interstitials, the action queue and the
	 * loaded-ad check, 2 forces home selection in onHostReady, and 3 allows IP detection when
	 * geolocation is unavailable.
	 */
	private int role = 1;
	private boolean initialized = false;
	private boolean disposing = false;
	private boolean preloading = false;
	private boolean locationKnownCalled = false;
	/**
	 * Both start true, so the first onStart and onResume are not logged as duplicates.
	 */
	protected boolean stopped = true;
	protected boolean paused = true;
	/**
	 * Incremented by beforeNativeWindowOpen and decremented by afterNativeWindowClosed, with one
	 * sleep and one wake request each; a negative result is reset to 0.
	 */
	protected int nativeWindowCount = 0;
	/**
	 * True while the first location is being auto-detected; onStart then does not restart the
	 * stuck timer, which is stopped while a permission dialog may be open.
	 */
	private boolean firstLocationPending = false;
	public Signal homeResetSignal = new Signal<>();
	private final String launchId;
	private final StageDebugController debugScreen = new StageDebugController();
	private LocationModelHolder landscapeModel;
	// Reports a launch that has not finished within a minute
	private Timer launchStuckTimer;

	/**
	 * The launch-stuck timer starts here with a single 60000 ms tick. Its listener removes itself
	 * on the tick, skips two listed device values and debug builds, and otherwise logs an
	 * exception with the launch count and the GL group state.
	 */
	public AppController(Context context, String launchId) {
		new Listener<Event>() {
			@Override
			public void onEvent(Event e) {
				if (AppController.this.disposing) {
					return;
				}
				AppController.this.getThreadController().post(() -> {
					AppController.this.getStageHolder().sceneView.invalidate();
				});
			}
		};
		this.launchId = launchId;
		this.launchStuckTimer = new Timer(60000L, 1);
		this.launchStuckTimer.getTickEvent().add(new Listener<Event>() {
			@Override
			public void onEvent(Event event) {
				AppController.this.launchStuckTimer.getTickEvent().remove(this);
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				boolean knownIssue = "TrendMicro".equals(manufacturer) || "vivo X9".equals(model);
				if (knownIssue || Debug2.isDebug) {
					return;
				}
				ErrorLogger.putValue("launch count", GeneralOptions.getLaunchCount());
				ErrorLogger.putValue("myGlPreloadTask", AppController.this.glPreloadTask != null ? AppController.this.glPreloadTask.toString() : "null");
				ErrorLogger.logException(new IllegalStateException("Launch stuck"));
			}
		});
		this.launchStuckTimer.start();
		this.context = context;
		System.currentTimeMillis();
	}

	public boolean isStopped() {
		return this.stopped;
	}

	public void notifyDisposeSignal() {
		this.disposeSignal.dispatch(null);
	}

	public void onCreated() {
		if (debugLog) {
			DebugLog.logInfo("App.onCreate()");
		}
	}

	/**
	 * Needs the model, so it is called only after preload. The forecast length follows the
	 * subscription's day limit.
	 */
	private void updateLimitedDaysCount() {
		LocationModelHolder landscape = getModel();
		HostConfig config = YoHost.get().getModel();
		landscape.getMomentModel().weatherController.setLimitedDaysCount(config.getSubscriptionStatus().getForecastDaysLimit());
	}

	/**
	 * A repeated pause is logged and ignored. High accuracy is released only after the host is
	 * ready. The random-landscape listener is detached so no switches happen while paused;
	 * syncLandscape reattaches it on resume.
	 */
	public void onPause() {
		if (debugLog) {
			DebugLog.logInfo("App.pause()");
		}
		if (this.paused) {
			DebugLog.logSevere("App.pause(), already paused");
			return;
		}
		this.paused = true;
		this.pauseSignal.dispatch(null);
		if (this.hostReady) {
			releaseHighAccuracy();
		}
		RandomLandscapeManager manager = YoHost.get().getRandomLocationController().getRandomLandscapeManager();
		boolean isRandomSet = manager.switchEvent.has(this.randomLandscapeListener);
		if (isRandomSet) {
			manager.switchEvent.remove(this.randomLandscapeListener);
		}
	}

	private void applyShakeOption() {
		this.screenController.setShakeEnabled(GeneralOptions.isShakeEnabled());
	}

	/**
	 * Valid only after preload, when the sensor controller, timers and model exist. The timers
	 * armed by pause() are stopped, and the renderer and surface resume on the main thread. Then,
	 * on the GL loop, the landscape controller wakes and weather auto-update is turned back on.
	 */
	private void startContent() {
		if (debugLog) {
			DebugLog.logInfo("App.startContent()");
		}
		this.screenController.setActive(true);
		stopBannerTimer();
		stopResetTimer();
		FrameRenderer r = (FrameRenderer) getStageHolder().sceneView.getStage().getRenderer();
		r.setPaused(false);
		getStageHolder().surfaceView.onResume();
		getThreadController().post(() -> {
			if (AppController.this.disposing) {
				return;
			}
			AppController.this.landscapeController.requestWake();
			AppController.this.landscapeModel.setWeatherAutoUpdate(true);
		});
	}

	/**
	 * Unlike onPause, a repeated resume only logs and then continues. During preload only the
	 * signal and accuracy request happen; afterwards syncLandscape picks up selection changes made
	 * while paused.
	 */
	public void onResume() {
		if (debugLog) {
			DebugLog.logInfo("App.resume(), myIsPreloadig=" + this.preloading);
		}
		if (!this.paused) {
			DebugLog.logSevere("App.resume(), already resumed");
		}
		this.paused = false;
		this.resumeSignal.dispatch(null);
		if (this.hostReady) {
			requestHighAccuracy();
		}
		if (this.preloading) {
			return;
		}
		syncLandscape(false);
	}

	/**
	 * The stuck timer restarts from zero each start unless first-location detection is pending.
	 * Content starts only after preload; afterPreload handles the stopped case itself.
	 */
	public void onStart() {
		if (debugLog) {
			DebugLog.logInfo("App.onStart()");
		}
		if (!this.stopped) {
			DebugLog.logSevere("App.onStart(), already started");
		}
		this.stopped = false;
		this.startSignal.dispatch(null);
		if (this.launchStuckTimer != null && !this.firstLocationPending) {
			this.launchStuckTimer.reset();
			this.launchStuckTimer.start();
		}
		if (this.preloading) {
			return;
		}
		if (!this.disposing) {
			startContent();
		}
	}

	/**
	 * The GL loop first puts the landscape controller to sleep and stops weather updates. The
	 * surface and renderer are paused on the main thread afterwards, and only if the app is still
	 * paused then, so a quick resume between the two posts keeps rendering.
	 */
	private void stopContent() {
		if (debugLog) {
			DebugLog.logInfo("App.stopContent()");
		}
		this.screenController.setActive(false);
		getThreadController().post(() -> {
			if (AppController.this.disposing) {
				return;
			}
			if (AppController.debugLog) {
				DebugLog.logInfo("App.stopContent(), before myController.requestSleep()");
			}
			AppController.this.landscapeController.requestSleep();
			AppController.this.landscapeModel.setWeatherAutoUpdate(false);
			SystemContext.get().mainThreadDispatcher.post(() -> {
				if (!AppController.this.disposing && AppController.this.paused) {
					AppController.this.getStageHolder().surfaceView.onPause();
					FrameRenderer r = (FrameRenderer) AppController.this.getStageHolder().sceneView.getStage().getRenderer();
					r.setPaused(true);
				}
			});
		});
	}

	/**
	 * Stopping always halts the stuck timer, so a launch left in the background is not reported as
	 * stuck.
	 */
	public void onStop() {
		if (debugLog) {
			DebugLog.logInfo("App.onStop()");
		}
		if (this.stopped) {
			DebugLog.logSevere("App.onStop(), already stopped");
		}
		this.stopped = true;
		this.stopSignal.dispatch(null);
		Timer timer = this.launchStuckTimer;
		if (timer != null) {
			timer.stop();
		}
		if (this.preloading) {
			return;
		}
		if (!this.disposing) {
			stopContent();
		}
	}

	public ScreenshotController getScreenshotController() {
		if (this.screenshotController == null) {
			this.screenshotController = new ScreenshotController(this);
		}
		return this.screenshotController;
	}

	public ScenarioController getScenarioController() {
		if (this.scenarioController == null) {
			this.scenarioController = new ScenarioController(this);
		}
		return this.scenarioController;
	}

	/**
	 * These four work only between startPreload and dispose, the span in which both timers exist.
	 */
	public void restartResetTimer() {
		this.resetTimer.reset();
		this.resetTimer.start();
	}

	public void restartBannerTimer() {
		this.bannerTimer.reset();
		this.bannerTimer.start();
	}

	public void stopResetTimer() {
		this.resetTimer.stop();
	}

	public void stopBannerTimer() {
		this.bannerTimer.stop();
	}

	/**
	 * Requires a location with a main id and throws otherwise. Both current weather and forecast
	 * are reloaded with true passed to loadWeather.
	 */
	public void refreshWeather() {
		Location location = getModel().getLocation();
		if (location.getMainId() == null) {
			throw new RuntimeException("Location is not initialized yet, App.isDisposing=" + this.disposing);
		}
		final LocationWeather weather = location.weather;
		weather.current.loadWeather(true);
		weather.forecast.loadWeather(true);
		if (weatherRefreshEnabled && this.weatherRefreshRunnable == null) {
			this.weatherRefreshRunnable = new Runnable() {
				@Override
				public void run() {
					// Each run reloads current weather, then schedules the same runnable again
					// 5000 ms later on the GL loop.
					weather.current.loadWeather(true);
					AppController.this.getThreadController().postDelayed(() -> {
						run();
						return null;
					}, 5000L);
				}
			};
			this.weatherRefreshRunnable.run();
		}
	}

	/**
	 * Creates the controllers, timers and audio session, then the root group. The watcher subtask
	 * keeps the group from finishing before the host is ready. Because the host callback runs
	 * onHostReady before marking it done, every task onHostReady adds joins the group before it
	 * can complete.
	 */
	private void startPreload(ViewGroup container) {
		if (debugLog) {
			DebugLog.logInfo("App.startPreload(), role=" + this.role);
		}
		DebugLog.logInfo(DebugLog.getSummary());
		this.stageHolder = new StageViewController(this);
		this.landscapeController = new AppViewController(this);
		this.screenController = new TiltSensorController();
		this.bannerTimer = new Timer(60000L, 1);
		this.bannerTimer.getTickEvent().add(this.sleepTimerListener);
		this.resetTimer = new Timer(60000L, 1);
		this.resetTimer.getTickEvent().add(this.resetToHomeListener);
		this.soundManager = new AudioSession(this.context, "sound");
		onPreloadStart();
		this.container = container;
		this.preloadTask = new TaskGroup();
		this.preloadTask.setName("MainActivity.preload task");
		this.preloadWatcherTask = new SubTask();
		this.preloadWatcherTask.start();
		this.preloadTask.add(this.preloadWatcherTask);
		YoHost.get().whenReady(() -> {
			AppController.this.onHostReady();
			AppController.this.preloadWatcherTask.done();
		});
		this.preloadTask.onFinishCallback = this.preloadFinishListener;
		this.preloadTask.start();
	}

	/**
	 * disposing is set first so queued callbacks bail out. If startPreload never ran, only the
	 * stuck timer is stopped. Otherwise the GL loop is marked disposed, then the tasks, timers,
	 * ads, sensors, listeners, controllers, fonts, atlases, engine, stage and model are released,
	 * roughly in the reverse order of creation.
	 */
	public void dispose() {
		if (debugLog) {
			DebugLog.logInfo("App.dispose(), this=" + this);
		}
		this.disposing = true;
		Timer timer = this.launchStuckTimer;
		if (timer != null) {
			timer.stop();
			this.launchStuckTimer = null;
		}
		StageViewController stageViewController = this.stageHolder;
		if (stageViewController == null) {
			return;
		}
		StageSurfaceView surface = stageViewController.surfaceView;
		EventLoop threadController;
		if (surface != null) {
			threadController = surface.getThreadController();
		} else {
			threadController = null;
		}
		if (threadController != null) {
			threadController.markDisposed(true);
		}
		TaskGroup taskGroup = this.preloadTask;
		if (taskGroup != null) {
			taskGroup.cancel();
			this.preloadTask = null;
		}
		Timer bannerTimer = this.bannerTimer;
		if (bannerTimer != null) {
			bannerTimer.getTickEvent().remove(this.sleepTimerListener);
			this.bannerTimer.stop();
			this.bannerTimer = null;
			// Both timers are created together in startPreload, so a non-null bannerTimer implies
			// resetTimer exists too.
			this.resetTimer.getTickEvent().remove(this.resetToHomeListener);
			this.resetTimer.stop();
			this.resetTimer = null;
		}
		LocationSelectTask locationSelectTask = this.locationSelectTask;
		if (locationSelectTask != null) {
			locationSelectTask.cancel();
			this.locationSelectTask = null;
		}
		LandscapeLoadTask landscapeLoadTask = this.landscapeLoadTask;
		if (landscapeLoadTask != null) {
			landscapeLoadTask.cancel();
			this.landscapeLoadTask = null;
		}
		YoStageLandscapeSelectTask yoStageLandscapeSelectTask = this.landscapeSelectTask;
		if (yoStageLandscapeSelectTask != null) {
			yoStageLandscapeSelectTask.cancel();
			this.landscapeSelectTask = null;
		}
		GdprController gdprController = this.gdprController;
		if (gdprController != null) {
			gdprController.dispose();
			this.gdprController = null;
		}
		BannerController bannerController = this.bannerController;
		if (bannerController != null) {
			bannerController.dispose();
			this.bannerController = null;
		}
		InterstitialController interstitialController = this.interstitialController;
		if (interstitialController != null) {
			interstitialController.dispose();
			this.interstitialController = null;
		}
		InterstitialOwner interstitialOwner = this.interstitialOwner;
		if (interstitialOwner != null) {
			interstitialOwner.dispose();
			this.interstitialOwner = null;
		}
		TiltSensorController screenController = this.screenController;
		if (screenController != null) {
			screenController.shakeSignal.remove(this.shakeListener);
			this.screenController.setActive(false);
			this.screenController = null;
		}
		YoHost.get().getModel().getSubscriptionStatus().onChange.remove(this.weatherUpdateListener);
		RandomLandscapeManager randomLandscapeManager = YoHost.get().getRandomLocationController().getRandomLandscapeManager();
		boolean isRandomSet = randomLandscapeManager.switchEvent.has(this.randomLandscapeListener);
		if (isRandomSet) {
			randomLandscapeManager.switchEvent.remove(this.randomLandscapeListener);
		}
		boolean isOptionsListenerSet = Options.getRead().onChange.hasListener(this.optionsChangeListener);
		if (isOptionsListenerSet) {
			Options.getRead().onChange.remove(this.optionsChangeListener);
		}
		AppViewController landscapeController = this.landscapeController;
		if (landscapeController != null) {
			landscapeController.dispose();
		}
		AudioSession soundManager = this.soundManager;
		if (soundManager != null) {
			soundManager.release();
			this.soundManager = null;
		}
		if (this.stageHolder != null && this.stageHolder.getStage() != null) {
			FontManager fontManager = this.stageHolder.getStage().getFontManager();
			if (fontManager.getProvider() != null) {
				fontManager.getProvider().dispose();
			}
		}
		TextureAtlasLoadTask tutorialTask = this.tutorialTask;
		if (tutorialTask != null) {
			TextureAtlas tutorialAtlas = tutorialTask.getAtlas();
			if (tutorialAtlas != null) {
				tutorialAtlas.dispose();
			}
			this.tutorialTask = null;
		}
		Engine engine = this.mainThreadRef;
		if (engine != null) {
			engine.dispose();
			this.mainThreadRef = null;
		}
		YoStageController sceneController = this.sceneController;
		if (sceneController != null) {
			DisplayObject stage = sceneController.getStage();
			this.sceneController.dispose();
			this.sceneController = null;
			// The stage is disposed here directly only when there is no scene view.
			if (this.stageHolder.sceneView == null) {
				stage.dispose();
			}
		}
		if (this.stageHolder != null) {
			this.stageHolder.waitScreen = null;
			this.stageHolder.detach();
			this.stageHolder = null;
		}
		LocationModelHolder m = this.landscapeModel;
		if (m != null) {
			m.getLocation().onChange.remove(this.locationDeltaListener);
			// sleepController is created together with the model in the surface listener, so it
			// exists whenever the model does.
			this.sleepController.stop();
			this.sleepController = null;
			this.landscapeModel.dispose();
			this.landscapeModel = null;
		}
		this.landscapeController = null;
		// Leak report for debug builds
		SystemContext.get().mainThreadDispatcher.enqueue(() -> {
			// Runs one main-thread turn later, only in test builds and not while the host is
			// exiting, and logs any bitmaps or pixel buffers still held.
			if (Debug2.isTest && !YoHost.get().isExiting()) {
				if (BitmapManager.getInstance().hasItems()) {
					DebugLog.logInfo("BitmapManager...\n" + BitmapManager.getInstance().describeCache());
					ErrorLogger.putValue("items", BitmapManager.getInstance().describeCache());
					DebugLog.logSevere("App.dispose() Items left in BitmapManager");
				}
				if (PixelBuffer.getAllocatedBytes() > 0L) {
					DebugLog.logInfo("PixelBuffer.keys...\n" + PixelBuffer.describeLabels());
					ErrorLogger.putValue("buffers", PixelBuffer.describeLabels());
					DebugLog.logSevere("App.dispose() Pixel buffers left in memory.");
				}
			}
			return null;
		});
		this.context = null;
	}

	/**
	 * preloading is set at once, so lifecycle calls made meanwhile skip content start and stop;
	 * startPreload itself waits three main-thread queue turns through the nested enqueues.
	 */
	public void preload(final ViewGroup container) {
		this.preloading = true;
		SystemContext.get().mainThreadDispatcher.enqueue(() -> {
			SystemContext.get().mainThreadDispatcher.enqueue(() -> {
				SystemContext.get().mainThreadDispatcher.enqueue(() -> {
					AppController.this.startPreload(container);
					return null;
				});
				return null;
			});
			return null;
		});
	}

	protected void onPreloadStart() {
	}

	/**
	 * The fade can end on the GL side; waitScreenHiddenSignal is moved onto the main thread.
	 */
	private void onWaitScreenFadeOut() {
		SystemContext.get().mainThreadDispatcher.enqueue(() -> {
			if (AppController.this.disposing) {
				return null;
			}
			AppController.this.waitScreenHiddenSignal.dispatch(null);
			return null;
		});
	}

	/**
	 * Runs on the GL loop once the launch group finishes. The group's callback is detached before
	 * disposal. A stopped app is put to sleep at once. Sky atlas, overcast texture and landscape
	 * are verified, each missing piece throwing an exception that names it, before the stage is
	 * attached and the landscape handed to the controller.
	 */
	private void afterPreload() {
		if (this.disposing) {
			this.launchStuckTimer.stop();
			return;
		}
		this.preloading = false;
		boolean preloadCancelled = this.preloadTask.isCancelled();
		this.preloadTask.onFinishCallback = null;
		this.preloadTask.dispose();
		this.preloadTask = null;
		if (preloadCancelled) {
			if (debugLog) {
				DebugLog.logInfo("App.afterPreload(), isPreloadCancelled");
			}
			return;
		}
		if (this.stopped) {
			stopContent();
		}
		TextureAtlasLoadTask skyAtlasTask = this.sceneController.getStage().getTextureController().skyAtlasTask;
		if (skyAtlasTask.getAtlas() == null) {
			throw new RuntimeException("skyAtlas is null, task.error=" + skyAtlasTask.getError() + ", skyAtlasTask.cancelled=" + skyAtlasTask.isCancelled());
		}
		this.stageHolder.attach();
		this.stageHolder.sceneView.setYostage(this.sceneController.getStage());
		AsyncTask2 overcastTextureTask = this.sceneController.getStage().getTextureController().overcastTextureTask;
		if (overcastTextureTask.getTexture() == null) {
			throw new RuntimeException("Overcast texture missing, error=" + overcastTextureTask.getError());
		}
		HostConfig config = YoHost.get().getModel();
		updateLimitedDaysCount();
		config.getSubscriptionStatus().onChange.add(this.weatherUpdateListener);
		this.sceneController.start();
		// The load task came from glOnLocationSelected and must have completed inside the finished
		// group; its landscape is taken before the task is disposed.
		if (this.landscapeLoadTask.isRunning()) {
			throw new IllegalStateException("landscapeTask is still running");
		}
		LandscapeLoadTask landscapeLoadTask = this.landscapeLoadTask;
		Landscape landscape = landscapeLoadTask.landscape;
		if (landscape == null) {
			throw new RuntimeException("landscape missing, landscapeId=" + this.landscapeLoadTask.landscapeId);
		}
		if (landscape.info == null) {
			throw new IllegalStateException("landscape.info is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
		}
		landscapeLoadTask.dispose();
		this.landscapeLoadTask = null;
		this.landscapeController.loadLandscape(landscape);
		finishPreload();
	}

	/**
	 * A permission subtask is added only when location onboarding was never seen and runtime
	 * permissions apply. It blocks the group until the permission result arrives, and the
	 * geolocation request, with a 5000 ms timeout, runs after it. The stuck timer is stopped while
	 * the dialog is open and restarted in onFirstLocationKnown.
	 */
	private Task2 createGeoLocationDetectTask() {
		TaskGroup group = new TaskGroup();
		group.setName("GeoLocation auto-detect composite");
		boolean needPermission = !GeneralOptions.getPrefBoolean("pref_location_onboarding_seen", false) && DeviceUtils.runtimePermissionsRequired;
		if (needPermission) {
			this.firstPermissionTask = new SubTask();
			this.firstPermissionTask.setName("App.myFirstLocationPermissionTask");
			group.add(this.firstPermissionTask);
		}
		GoogleGeoLocationMonitor locationMonitor = (GoogleGeoLocationMonitor) YoHost.get().getModel().getLocationManager().getGeoLocationMonitor();
		if (locationMonitor == null) {
			throw new RuntimeException("locationMonitor is null");
		}
		GeoLocationRequestTask task = new GeoLocationRequestTask(locationMonitor);
		task.allowPermissionRequest = true;
		task.onFinishSignal.add(this.geoDetectListener);
		task.timeoutMillis = 5000L;
		group.add(task, false, "successive");
		if (needPermission) {
			this.firstPermissionTask.start();
			String[] permissions = LocationPermissions.getPermissions();
			this.launchStuckTimer.stop();
			requestPermissions(permissions, new PermissionCallback() {
				@Override
				public void onResult(int[] results) {
					AppController.this.firstPermissionTask.done();
				}
			});
		}
		return group;
	}

	public TiltSensorController getScreenController() {
		return this.screenController;
	}

	public Activity getActivity() {
		Fragment fragment = this.fragment;
		if (fragment == null) {
			return null;
		}
		return fragment.getActivity();
	}

	public Context getContext() {
		return this.context;
	}

	public AppViewController getLandscapeController() {
		return this.landscapeController;
	}

	public Fragment getFragment() {
		return this.fragment;
	}

	public GdprController getGdprController() {
		return this.gdprController;
	}

	/**
	 * Null before onHostReady creates the surface view and after dispose; callers that may run
	 * then check for null.
	 */
	public EventLoop getThreadController() {
		StageViewController stageViewController = this.stageHolder;
		if (stageViewController == null) {
			return null;
		}
		StageSurfaceView surface = stageViewController.surfaceView;
		if (surface == null) {
			return null;
		}
		return surface.getThreadController();
	}

	public InterstitialController getInterstitialController() {
		return this.interstitialController;
	}

	public InterstitialOwner getInterstitialOwner() {
		if (this.interstitialOwner == null) {
			this.interstitialOwner = new InterstitialOwner(this);
		}
		return this.interstitialOwner;
	}

	public LocationModelHolder getModel() {
		return this.landscapeModel;
	}

	/**
	 * If IP info is already cached, the location is reported at once and a plain SubTask stands in
	 * for detection. Otherwise the manager's detection task is returned with ipDetectListener
	 * attached, or null if the manager has none.
	 */
	private Task2 createIpLocationDetectTask() {
		LocationManager locationManager = YoHost.get().getModel().getLocationManager();
		IpLocationInfo ipLocationInfo = locationManager.getIpLocationInfo();
		if (ipLocationInfo != null) {
			onFirstLocationKnown(LocationInfoCollection.geti().get(ipLocationInfo.getLocationId()));
			Task2 task = new SubTask();
			task.setName("App.createIpLocationDetectTask()");
			return task;
		}
		Task2 locationDetect = locationManager.getIpLocationDetectTask();
		if (locationDetect == null) {
			return null;
		}
		locationDetect.onFinishSignal.add(this.ipDetectListener);
		return locationDetect;
	}

	/**
	 * Geolocation needs the Play services check to return one of the two accepted codes, a
	 * location provider and a monitor. Without them, only role 3 falls back to IP detection; other
	 * roles return null, which onFirstLocationMissing treats as no location found.
	 */
	private Task2 createLocationAutoDetectTask() {
		Analytics.logEvent("create_location_autodetect_task", (Map) null);
		GoogleGeoLocationMonitor locationMonitor = (GoogleGeoLocationMonitor) YoHost.get().getModel().getLocationManager().getGeoLocationMonitor();
		int avail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
		boolean available = (avail == 0 || avail == 2) && DeviceUtils.isLocationProviderAvailable(getContext()) && locationMonitor != null;
		if (!available) {
			if (this.role != 3) {
				Analytics.logEvent("location_detection_unavailable", (Map) null);
				return null;
			}
			return createIpLocationDetectTask();
		}
		Analytics.logEvent("location_detection_available", (Map) null);
		return createGeoLocationDetectTask();
	}

	/**
	 * The tutorial atlas is loaded alongside the UI layer only off desktop, and only when any of
	 * the five hints is unseen or a test, demo or debug mode is on; tutorialTask keeps it for
	 * dispose.
	 */
	private DpiUiLayer createUiPreloadTask() {
		FrameRenderer renderer = getStageHolder().getRenderer();
		if (renderer == null) {
			throw new RuntimeException("PixiRenderer is null");
		}
		DpiUiLayer result = new DpiUiLayer(renderer);
		result.setName("App.myUiPreloadTask");
		if (!DisplayInfo.isDesktop && (!GeneralOptions.isLandscapeHintSeen() || !GeneralOptions.isTimeHintSeen() || !GeneralOptions.isLocationHintSeen() || !GeneralOptions.isWeatherHintSeen() || !GeneralOptions.isMenuHintSeen() || DebugLog.testMode || DebugLog.demoMode || Debug2.isDebug)) {
			TextureAtlasLoadTask task = new TextureAtlasLoadTask(renderer, "tutorial");
			task.priority = 1;
			this.tutorialTask = task;
			result.add(task);
		}
		return result;
	}

	/**
	 * Discards the digest of each known location's server info, then persists the collection once.
	 */
	private void discardDigestsForAllLocations() {
		DebugLog.logInfo("App.discardDigestsForAllLocations()...");
		Map<String, LocationInfo> map = LocationInfoCollection.geti().getMap();
		for (Map.Entry<String, LocationInfo> entry : map.entrySet()) {
			ServerLocationInfo serverInfo = entry.getValue().getServerInfo();
			DebugLog.logInfo("digest discarded: " + serverInfo.getId() + ", " + serverInfo.getName());
			serverInfo.discardDigest();
		}
		LocationInfoCollection.geti().apply();
	}

	public LocalTimeAnimator getSleepController() {
		return this.sleepController;
	}

	public int getNativeWindowCount() {
		return this.nativeWindowCount;
	}

	public int getRole() {
		return this.role;
	}

	/**
	 * locationKnownCalled is set before the disposing check, so the body runs at most once and a
	 * second call only logs an exception. The pending location is selected on the model from the
	 * main thread, and the select callback continues with glOnLocationSelected.
	 */
	private void glOnLocationKnown() {
		if (this.locationKnownCalled) {
			ErrorLogger.logException(new IllegalStateException("glOnLocationKnown() is already called"));
			return;
		}
		this.locationKnownCalled = true;
		if (this.disposing) {
			return;
		}
		SystemContext.get().mainThreadDispatcher.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (AppController.this.disposing) {
					return null;
				}
				AppController.this.landscapeModel.getLocation().select(AppController.this.pendingLocationId, new Callback() {
					@Override
					public void run() {
						if (AppController.this.disposing) {
							return;
						}
						AppController.this.glOnLocationSelected();
					}
				});
				return null;
			}
		});
	}

	/**
	 * Installs the loaded UI atlas into the engine and UI manager, then initialises fonts and
	 * gives the wait screen its styles. The scene controller is initialised and the wait screen
	 * switches to a progress page for the pending location. The background is cleared to 0 and a
	 * frame task is queued to report the first frame.
	 */
	private void glOnUiPreloadFinish() {
		WaitScreen waitScreen = getStageHolder().waitScreen;
		if (debugLog) {
			DebugLog.logInfo("glOnUiPreloadFinish, myUiPreloadTask.isCancelled()=" + this.uiPreloadTask.isCancelled());
		}
		if (this.uiPreloadTask.isCancelled()) {
			return;
		}
		Engine.get().atlas = this.uiPreloadTask.getUiSprite();
		TextureAtlas uiAtlas = this.uiPreloadTask.getUiSprite();
		Engine.get().uiAtlas = uiAtlas;
		((UiManager) getStageHolder().getStage().getUiManager()).setUiAtlas(uiAtlas);
		boolean debug = Debug2.isDebug;
		this.uiPreloadTask.releaseUiLayer();
		this.uiPreloadTask = null;
		FontManager fontManager = this.stageHolder.getStage().getFontManager();
		fontManager.initialize(uiAtlas);
		FontProvider fontProvider = new HostFontProvider(fontManager);
		fontManager.setProvider(fontProvider);
		waitScreen.mediumFontStyle = fontProvider.getMediumStyle();
		waitScreen.smallFontStyle = fontProvider.getSmallStyle();
		waitScreen.temperatureFontStyle = fontProvider.getTemperatureStyle();
		this.sceneController.init();
		final ProgressWaitPage progressPage = waitScreen.requestProgressPage();
		SystemContext.get().mainThreadDispatcher.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (AppController.this.disposing) {
					return null;
				}
				progressPage.selectLocation(AppController.this.pendingLocationId);
				return null;
			}
		});
		waitScreen.setPage(progressPage);
		getStageHolder().getStage().setBackgroundColor(0);
		// The frame task runs on the next rendered frame, and firstFrameSignal is moved to the
		// main thread.
		getStageHolder().getRenderer().frameTasks.add(() -> SystemContext.get().mainThreadDispatcher.enqueue(() -> {
			if (AppController.this.disposing) {
				return null;
			}
			AppController.this.firstFrameSignal.dispatch(null);
			return null;
		}));
	}

	/**
	 * A selected location without info is fatal. The stage is created, its texture load joins
	 * glPreloadTask and the landscape load starts. locationKnownTask is marked done last, so the
	 * group cannot finish before those tasks have joined.
	 */
	private void glOnLocationSelected() {
		if (this.landscapeModel.getLocation().getInfo() == null) {
			throw new RuntimeException("LocationInfo is null, locationId=" + this.landscapeModel.getLocation().getId() + ", resolvedLocationId=" + this.landscapeModel.getLocation().getResolvedId());
		}
		this.sceneController = new StageController(this);
		this.sceneController.getStageOrCreate();
		TaskGroup textureTask = this.sceneController.getStage().getTextureController().requestLoadTask();
		this.glPreloadTask.add(textureTask);
		String landscapeId = this.preloadLandscapeId;
		if (landscapeId == null) {
			throw new IllegalStateException("myPreloadLandscapeId is null");
		}
		loadLandscape(landscapeId, false);
		this.locationKnownTask.done();
	}

	public AudioSession getSoundManager() {
		return this.soundManager;
	}

	public StageViewController getStageHolder() {
		return this.stageHolder;
	}

	public YoStageController getSceneController() {
		return this.sceneController;
	}

	public boolean isDisposing() {
		return this.disposing;
	}

	public boolean hasNativeWindows() {
		return this.nativeWindowCount > 0;
	}

	public boolean isPaused() {
		return this.paused;
	}

	public boolean isPreloading() {
		return this.preloading;
	}

	public boolean isInitialized() {
		return this.initialized;
	}

	/**
	 * Not allowed during preload. A launch-style load task is cancelled. A selection already in
	 * flight for the same id is returned as is; one for another id is cancelled and replaced. The
	 * new task goes onto the landscape controller's queue with the preview flag and disposes
	 * itself on finish.
	 */
	public YoStageLandscapeSelectTask selectLandscapeTask(String landscapeId, final boolean isPreview) {
		if (this.preloading) {
			throw new IllegalStateException("still preloading");
		}
		if (this.landscapeLoadTask != null) {
			this.landscapeLoadTask.cancel();
			this.landscapeLoadTask = null;
		}
		if (this.landscapeSelectTask != null) {
			if (!CoreUtils.areEqual(this.landscapeSelectTask.getLandscapeId(), landscapeId)) {
				this.landscapeSelectTask.cancel();
			} else {
				return this.landscapeSelectTask;
			}
		}
		YoStage stage = this.stageHolder.sceneView.getYostage();
		this.landscapeSelectTask = new YoStageLandscapeSelectTask(stage, landscapeId);
		this.landscapeSelectTask.onFinishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish(TaskEvent e) {
				AppController.this.landscapeSelectTask.dispose();
				AppController.this.landscapeSelectTask = null;
			}
		};
		this.landscapeController.getTaskQueue().add(this.landscapeSelectTask, isPreview);
		return this.landscapeSelectTask;
	}

	/**
	 * Main thread only; each call should be matched by afterNativeWindowClosed, which wakes the
	 * controller again.
	 */
	public void beforeNativeWindowOpen() {
		if (debugLog) {
			DebugLog.logInfo("App.beforeNativeWindowOpen(), myNativeWindowCounter=" + this.nativeWindowCount);
		}
		SystemContext.get().mainThreadDispatcher.checkThread();
		this.nativeWindowCount++;
		this.nativeWindowOpenSignal.dispatch(null);
		getThreadController().post(() -> {
			if (AppController.debugLog) {
				DebugLog.logInfo("App.beforeNativeWindowOpen(), before controller.requestSleep()");
			}
			if (AppController.this.disposing) {
				return;
			}
			AppController.this.getLandscapeController().requestSleep();
		});
	}

	/**
	 * Read during launch, in onHostReady, the location detection path and onAppReady, so it has to
	 * be set before preload.
	 */
	public void setRole(int role) {
		this.role = role;
	}

	/**
	 * GL loop only. The watcher current at call time is captured, so a later onLocationSelected
	 * does not mix up watchers. The preview flag is set only for a successful preview load. While
	 * glPreloadTask is unfinished the load joins it; after that it starts on its own.
	 */
	public void loadLandscape(String landscapeId, final boolean isPreview) {
		getThreadController().checkThread();
		LandscapeLoadTask task = LandscapeLoadTaskFactory.build(this.sceneController.getStage(), landscapeId);
		final SubTask watcher = this.landscapeWatcherTask;
		task.onFinishCallback = new Task2.FinishCallback() {
			@Override
			public void onFinish(TaskEvent event) {
				boolean isSuccess = event.getTask().isSuccess();
				AppController.this.sceneController.getStage().landscapePreview = isPreview && isSuccess;
				SystemContext.get().mainThreadDispatcher.enqueue(() -> {
					if (AppController.this.disposing) {
						return null;
					}
					// Completing the watcher on the main thread releases preloadTask when this was
					// the launch load.
					watcher.done();
					AppController.this.landscapeWatcherTask = null;
					return null;
				});
			}
		};
		this.landscapeLoadTask = task;
		if (!this.glPreloadTask.isFinished()) {
			this.glPreloadTask.add(task);
		} else {
			task.start();
		}
		// The progress page may not exist; without it no label update is needed.
		final ProgressWaitPage progressPage = getStageHolder().waitScreen.getProgressPage();
		if (progressPage == null) {
			return;
		}
		SystemContext.get().mainThreadDispatcher.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (AppController.this.disposing) {
					return null;
				}
				progressPage.selectLocation(AppController.this.pendingLocationId);
				return null;
			}
		});
	}

	/**
	 * Records the location and adds a new landscape watcher to preloadTask, so the launch waits
	 * for the landscape load. The landscape id is resolved from the location, and "#random" is
	 * turned into a concrete id before it is stored. GL work continues with glOnLocationKnown if
	 * the loop already exists.
	 */
	private void onLocationSelected(String locationId) {
		this.pendingLocationId = locationId;
		this.landscapeWatcherTask = new SubTask();
		this.landscapeWatcherTask.setName("Load Landscape watcher");
		if (this.preloadTask == null && Debug2.isStrict) {
			throw new RuntimeException("myPreloadTask is null, myIsDisposing=" + this.disposing);
		}
		this.preloadTask.add(this.landscapeWatcherTask);
		this.landscapeWatcherTask.start();
		RandomLocationController rlc = YoHost.get().getRandomLocationController();
		String id = rlc.resolveLandscapeId(this.pendingLocationId);
		// The random landscape manager advances first, so resolveRandomId picks up the new
		// current id rather than the previous one.
		if ("#random".equals(id)) {
			rlc.getRandomLandscapeManager().seeCurrent();
		}
		this.preloadLandscapeId = rlc.resolveRandomId(id);
		if (getThreadController() != null) {
			getThreadController().post(() -> {
				if (AppController.this.disposing) {
					return;
				}
				AppController.this.glOnLocationKnown();
			});
		}
	}

	/**
	 * Does nothing in demo or test mode. The selected id is read on the calling thread. The random
	 * listener is attached only for a "#random" landscape while not paused, and detached
	 * otherwise. A pending reload flag is consumed here, before the GL post, so it triggers one
	 * reload; the comparison runs on the GL loop.
	 */
	public void syncLandscape(final boolean force) {
		if (DebugLog.demoMode || DebugLog.testMode) {
			return;
		}
		final String lookupId = YoHost.get().getModel().getLocationManager().getSelectedId();
		RandomLocationController rlc = YoHost.get().getRandomLocationController();
		String id = rlc.resolveLandscapeId(lookupId);
		RandomLandscapeManager rlm = rlc.getRandomLandscapeManager();
		boolean isRandomSet = rlm.switchEvent.has(this.randomLandscapeListener);
		if ("#random".equals(id) && !this.paused) {
			if (!isRandomSet) {
				rlm.switchEvent.add(this.randomLandscapeListener);
			}
			rlm.seeCurrent();
		} else if (isRandomSet) {
			rlm.switchEvent.remove(this.randomLandscapeListener);
		}
		final String landscapeId = rlc.resolveRandomId(id);
		LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
		final boolean reloadPending = info != null && info.isReloadPending();
		if (reloadPending) {
			info.setReloadPending(false);
		}
		if (getThreadController() != null) {
			getThreadController().post(new Callback() {
				@Override
				public void run() {
					if (AppController.this.disposing) {
						return;
					}
					AppController.this.reselectLandscape(lookupId, landscapeId, reloadPending, force);
				}
			});
		}
	}

	/**
	 * Compares against a selection in flight, if any, otherwise against the current location. A
	 * different location goes to selectLocationAtomic. The same location with a selection still in
	 * flight waits for it. Otherwise the landscape is reselected when a reload is pending or the
	 * normalized ids differ: with current "a" and requested "a" and no reload, nothing happens.
	 */
	private void reselectLandscape(String locationId, String landscapeId, boolean isReloadPending, boolean isPreviewMode) {
		YoHost.get().getModel().getLocationManager();
		String currentLocationId = getModel().getLocation().getId();
		LocationSelectTask selectTask = this.locationSelectTask;
		String newLocationId = selectTask != null ? selectTask.getLocationId() : currentLocationId;
		if (!CoreUtils.areEqual(newLocationId, locationId)) {
			selectLocationAtomic(locationId, isPreviewMode);
			return;
		}
		if (this.locationSelectTask != null) {
			return;
		}
		String currentLandscapeId = getStageHolder().sceneView.getYostage().getLandscape().info.getId();
		YoStageLandscapeSelectTask landscapeTask = this.landscapeSelectTask;
		String newLandscapeId = landscapeTask != null ? landscapeTask.getLandscapeId() : currentLandscapeId;
		boolean preselect = isReloadPending || !CoreUtils.areEqual(LandscapeInfo.normalizeId(newLandscapeId), LandscapeInfo.normalizeId(landscapeId));
		if (preselect) {
			selectLandscapeTask(landscapeId, isPreviewMode);
		}
	}

	public void setLandscape(String id, boolean isPreviewMode) {
		setLandscapeInternal(id, isPreviewMode, false);
	}

	/**
	 * GL loop only, and not during preload. Any launch-style landscape load is cancelled first. A
	 * null id is logged and skipped; an id equal to the model's current location returns without a
	 * new task. Any in-flight selection is cancelled and replaced, and the progress page shows the
	 * new id.
	 */
	public void selectLocationAtomic(final String id, boolean isPreviewMode) {
		getThreadController().checkThread();
		if (this.preloading) {
			throw new IllegalStateException("still preloading");
		}
		if (this.landscapeLoadTask != null) {
			this.landscapeLoadTask.cancel();
			this.landscapeLoadTask = null;
		}
		if (id == null) {
			DebugLog.logSevere("atomicSelectLocation(), locationId=null, skipped");
			return;
		}
		if (CoreUtils.areEqual(id, getModel().getLocation().getId())) {
			return;
		}
		final StageViewController stage = getStageHolder();
		LocationSelectTask task = new LocationSelectTask(stage.sceneView.getYostage(), id);
		if (this.locationSelectTask != null) {
			this.locationSelectTask.cancel();
		}
		this.locationSelectTask = task;
		task.onFinishCallback = this.preloadLocationFinishListener;
		this.landscapeController.getTaskQueue().add(task, isPreviewMode);
		final ProgressWaitPage progressPage = stage.waitScreen.requestProgressPage();
		SystemContext.get().mainThreadDispatcher.post(new Function0<Unit>() {
			@Override
			public Unit invoke() {
				if (AppController.this.disposing) {
					return null;
				}
				progressPage.selectLocation(id);
				return null;
			}
		});
	}

	/**
	 * Main thread only, and not during preload; content ids are rejected unless allowed. For a
	 * geolocated home whose info says "#global", the landscape is stored on the geolocation info
	 * and the info keeps "#global"; otherwise it is stored on the info. An unchanged id without
	 * forceReload returns early. Changes are persisted, bundled ids are marked seen, and selection
	 * is posted to the GL loop.
	 */
	public void setLandscapeInternal(final String id, final boolean isPreviewMode, boolean forceReload) {
		SystemContext.get().checkMainThread();
		if (this.preloading) {
			throw new IllegalStateException("still preloading");
		}
		if (id == null) {
			return;
		}
		if (!DebugLog.contentLandscapesAllowed && id.startsWith("content")) {
			throw new IllegalArgumentException("content landscape is NOT supported at this level");
		}
		Location location = getModel().getLocation();
		LocationManager locationManager = location.getLocationManager();
		String locationId = locationManager.resolveCityId(location.getMainId());
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		boolean isHome = location.isMainGeoLocation();
		boolean landscapeChanged;
		if (isHome && "#global".equals(info.findLandscapeId())) {
			GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
			landscapeChanged = !CoreUtils.areEqual(geoLocationInfo.getLandscape(), id) || forceReload;
			if (landscapeChanged) {
				info.setLandscapeId("#global");
				geoLocationInfo.setLandscape(id);
			} else {
				return;
			}
		} else {
			landscapeChanged = !CoreUtils.areEqual(info.getLandscapeId(), id) || forceReload;
			if (landscapeChanged) {
				info.setLandscapeId(id);
			} else {
				return;
			}
		}
		info.apply();
		locationManager.invalidate();
		locationManager.apply();
		if (LandscapeCatalog.isBundled(id)) {
			GeneralOptions.markSeen(id);
		}
		getThreadController().post(() -> {
			if (AppController.this.disposing) {
				return;
			}
			AppController.this.selectLandscapeTask(id, isPreviewMode);
		});
	}

	/**
	 * Requires no windows open and throws otherwise. The count becomes value, and value sleep
	 * requests are posted: for 2, two requestSleep calls, matched by two later
	 * afterNativeWindowClosed wakes.
	 */
	public void openNativeWindows(final int value) {
		int before = this.nativeWindowCount;
		if (before != 0) {
			ErrorLogger.putValue("myNativeWindowCounter", (long) before);
			throw new IllegalStateException("myNativeWindowCounter is not 0");
		}
		this.nativeWindowCount = value;
		this.nativeWindowOpenSignal.dispatch(null);
		getThreadController().post(() -> {
			DebugLog.logInfo("requesting sleep, count=" + value);
			for (int i = 0; i < value; i++) {
				AppController.this.getLandscapeController().requestSleep();
			}
		});
	}

	/**
	 * Main thread only. Going below zero is logged and the count is reset to 0; the wake is still
	 * posted if the GL loop exists.
	 */
	public void afterNativeWindowClosed() {
		if (debugLog) {
			DebugLog.logInfo("App.afterNativeWindowClosed(), myNativeWindowCounter=" + this.nativeWindowCount);
		}
		SystemContext.get().mainThreadDispatcher.checkThread();
		int count = this.nativeWindowCount - 1;
		this.nativeWindowCount = count;
		if (count < 0) {
			ErrorLogger.putValue("myNativeWindowCounter", count);
			ErrorLogger.logException(new IllegalStateException("myNativeWindowCounter < 0"));
			this.nativeWindowCount = 0;
		}
		this.nativeWindowClosedSignal.dispatch(null);
		if (getThreadController() == null) {
			return;
		}
		getThreadController().post(() -> {
			AppController.this.getLandscapeController().requestWake();
		});
	}

	private void onDebugReady() {
	}

	/**
	 * Runs on the main thread after finishPreload. Sensors and shake come on, initialized is set
	 * and uiReadySignal fires. One-time digest discards run for older install version codes, with
	 * the flag set before the discard. An interstitial controller starts for role 1 without an
	 * unlimited subscription.
	 */
	private void onAppReady() {
		if (Debug2.isDebug) {
			onDebugReady();
		}
		if (this.disposing) {
			return;
		}
		this.screenController.setActive(true);
		this.screenController.shakeSignal.add(this.shakeListener);
		this.screenController.setShakeEnabled(GeneralOptions.isShakeEnabled());
		this.initialized = true;
		this.uiReadySignal.dispatch(null);
		if (GeneralOptions.getInstallVersionCode() < 461 && !GeneralOptions.isDigestsDiscarded()) {
			GeneralOptions.setDigestsDiscarded();
			discardDigestsForAllLocations();
		}
		if (GeneralOptions.getInstallVersionCode() < 535 && !GeneralOptions.areRegionsUpgradedForYoWindow()) {
			DebugLog.logInfo("Upgrading regions");
			GeneralOptions.markRegionsUpgradedForYoWindow();
			discardDigestsForAllLocations();
		}
		applyShakeOption();
		Options.getRead().onChange.add(this.optionsChangeListener);
		if (this.role == 1 && !YoHost.get().getModel().getSubscriptionStatus().isUnlimited()) {
			this.interstitialController = new InterstitialController(this, getInterstitialOwner());
			this.interstitialController.start();
		}
		// In role 1 the fragment is assumed to be a MainFragment; a loaded ad there skips the
		// action queue and the offer below.
		boolean interstitialAvailable = this.role == 1 && ((MainFragment) this.fragment).getAdController().getLoadedAd() != null;
		// The action queue and the unlimited offer are shown only in the foreground. Both paths
		// return early and leave hiding the wait screen to interstitialClosedCallback.
		if (this.actionQueue != null && !this.stopped && !this.paused && !interstitialAvailable) {
			PsiTimestamps.recordDisplayTimestamp();
			if (this.actionQueue.isReady()) {
				this.actionQueue.show(this.interstitialClosedCallback);
				return;
			}
			long buyTimeoutSec = YoHost.get().getRemoteConfig().getLong("psi_buy_unlimited_timeout_sec");
			long timeoutSec = Debug2.isTest ? 1000L : buyTimeoutSec;
			long lastOfferTime = PsiTimestamps.getPsiBuyUnlimitedTimestamp();
			long timeNow = DateUtil.now();
			// An unset timestamp counts as due. Otherwise, with a timeout of 86400 s and a last
			// offer at T, a launch at T+90,000,000 ms is past T+86,400,000 and shows the offer;
			// test builds use 1000 s.
			boolean offerDue = DateUtil.isUnset(lastOfferTime) || timeNow > lastOfferTime + timeoutSec * 1000L;
			if (offerDue) {
				InterstitialController interstitialController = this.interstitialController;
				if (interstitialController != null) {
					interstitialController.showYoInterstitial(this.interstitialClosedCallback);
					PsiTimestamps.recordBuyUnlimitedTimestamp();
					return;
				}
			}
		}
		// Reached when nothing was shown: align the landscape with the selection, then reveal the
		// stage.
		syncLandscape(false);
		hideWaitScreen();
	}

	/**
	 * Hops to the GL loop and then to the next frame, so the fade starts at a frame boundary; its
	 * end leads to waitScreenHiddenSignal through onWaitScreenFadeOut.
	 */
	private void hideWaitScreen() {
		if (this.disposing) {
			return;
		}
		getThreadController().post(() -> {
			if (AppController.this.disposing) {
				return;
			}
			AppController.this.getStageHolder().getRenderer().frameTasks.add(() -> {
				if (AppController.this.disposing) {
					return;
				}
				AppController.this.getStageHolder().waitScreen.fadeOut(AppController.this.waitFadeFinishCallback);
			});
		});
	}

	private void createBannerController() {
		this.bannerController = new BannerController(this);
		this.bannerController.start();
	}

	/**
	 * Starts background IP detection if no IP info exists and none is pending, so role 3 may find
	 * it ready. firstLocationPending is set, then the auto-detect task joins preloadTask; if no
	 * task can be built, the launch continues with no location.
	 */
	private void onFirstLocationMissing() {
		LocationManager locationManager = YoHost.get().getModel().getLocationManager();
		DebugLog.logInfo("onFirstLocationMissing(), locationManager.getIpLocationInfo()=" + locationManager.getIpLocationInfo());
		if (locationManager.getIpLocationInfo() == null && !locationManager.isIpLocationDetectTaskPending()) {
			locationManager.startIpLocationDetectTask();
		}
		this.firstLocationPending = true;
		Task2 locationDetectTask = createLocationAutoDetectTask();
		if (locationDetectTask == null) {
			onFirstLocationKnown(null);
		} else {
			this.preloadTask.add(locationDetectTask, true);
		}
	}

	private void startAds() {
		createBannerController();
	}

	/**
	 * Decides GDPR, ads and the action queue, creates the surface view, then picks the first
	 * location. With ads and a GDPR controller, banners wait for the startup task through
	 * gdprFinishListener; otherwise they start at once. The action queue joins preloadTask for
	 * role 1 in a plain, interactive launch once the display timeout has passed since the last
	 * display.
	 */
	private void onHostReady() {
		if (debugLog) {
			DebugLog.logInfo("App.onHostReady()");
		}
		if (this.disposing) {
			return;
		}
		RemoteConfigController remoteConfigController = YoHost.get().getRemoteConfig();
		if (HostConfig.isGdprRegion() && remoteConfigController.getBoolean("support_gdpr")) {
			this.gdprController = new GdprController(this);
		}
		SubscriptionStatus subscriptionStatus = YoHost.get().getModel().getSubscriptionStatus();
		boolean adsEnabled = subscriptionStatus.isAdsEnabled();
		boolean ad = adsEnabled && !subscriptionStatus.isUnlimited() && !DebugLog.testMode && !DebugLog.demoMode && !HostConfig.noAds && !DisplayInfo.isDesktop;
		if (ad) {
			GdprController gdprController = this.gdprController;
			if (gdprController != null) {
				gdprController.prepare();
				this.startupTask = new StartupTask(getContext());
				this.startupTask.onFinishCallback = this.gdprFinishListener;
				this.startupTask.start();
			} else {
				startAds();
			}
			if (this.role == 1 && remoteConfigController.isPsiEnabled() && !GeneralOptions.isSkipPsi() && this.startupOptions.isPlainLaunch && SystemContext.get().isInteractive()) {
				long timeNow = DateUtil.now();
				long displayTimeoutSec = remoteConfigController.getLong("psi_display_timeout_sec");
				remoteConfigController.getLong("psi_load_timeout_sec");
				long shutdownTime = PsiTimestamps.getPsiDisplayTimestamp();
				if (Debug2.isTest) {
					shutdownTime = 1000L;
				}
				// An unset timestamp counts as timed out; test builds force the timestamp to 1000
				// ms, so the timeout has passed.
				boolean displayTimeout = DateUtil.isUnset(shutdownTime) || timeNow > shutdownTime + displayTimeoutSec * 1000L;
				if (displayTimeout) {
					this.actionQueue = new ActionQueue(this);
					this.preloadTask.add(this.actionQueue, true);
				}
			}
		}
		this.hostReady = true;
		this.hostReadySignal.dispatch(null);
		if (!this.paused) {
			requestHighAccuracy();
		}
		StageSurfaceView surface = new StageSurfaceView(this);
		this.stageHolder.surfaceView = surface;
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The debug surface size overrides apply only when not -1; otherwise the view fills its
		// parent.
		int width = DebugLog.surfaceWidth;
		if (width != -1) {
			lp.width = width;
		}
		int height = DebugLog.surfaceHeight;
		if (height != -1) {
			lp.height = height;
		}
		this.container.addView(surface, lp);
		this.surfaceCreatedTask = new SubTask();
		this.surfaceCreatedTask.setName("Surface Created");
		this.surfaceCreatedTask.start();
		// The surface reports creation later, through surfaceCreatedListener, which completes
		// surfaceCreatedTask.
		surface.surfaceCreatedEvent.add(this.surfaceCreatedListener);
		if (Debug2.isDebug) {
			surface.renderer.setSoundManager(this.soundManager);
			surface.setDebugFlags(3);
		}
		if (this.surfaceCreatedTask != null) {
			this.preloadTask.add(this.surfaceCreatedTask);
		}
		LocationManager locationManager = YoHost.get().getModel().getLocationManager();
		String selectedId = locationManager.getSelectedId();
		String locationId = "#home";
		// In role 2 an existing selection is reset to home before the startup options are read.
		if (selectedId != null && CoreUtils.areEqual(Integer.valueOf(this.role), Integer.valueOf(2))) {
			locationManager.selectLocation("#home", true);
		}
		// A startup location id wins. Known info continues at once; otherwise the info is
		// downloaded inside preloadTask and locationDownloadListener continues the launch.
		if (this.startupOptions.locationId != null) {
			String resolvedId = locationManager.resolveId(this.startupOptions.locationId);
			boolean isHome = "#home".equals(this.startupOptions.locationId);
			locationManager.selectLocation(this.startupOptions.locationId, isHome);
			locationManager.apply();
			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
			if (info != null) {
				onLocationSelected(this.startupOptions.locationId);
				return;
			}
			ServerLocationInfoRequest reqInfo = new ServerLocationInfoRequest(resolvedId);
			reqInfo.clientItem = "app";
			Task2 task = new LocationInfoDownloadTask(reqInfo, locationManager);
			task.onFinishSignal.add(this.locationDownloadListener);
			this.preloadTask.add(task, true);
			return;
		}
		String currentSelectedId = locationManager.getSelectedId();
		// Home is selected but no fixed home exists, so the first location has to be
		// auto-detected.
		boolean homeLost = "#home".equals(currentSelectedId) && locationManager.getFixedHomeId() == null;
		if (homeLost) {
			onFirstLocationMissing();
			return;
		}
		long sleepTs = GeneralOptions.getAppDestroyTimestamp();
		// A destroy timestamp of 0 means unknown and keeps the selection. Otherwise, if the app
		// was destroyed more than 120000 ms ago, home is reselected: 180000 ms ago gives 180000 >
		// 120000, so "#home".
		if (sleepTs != 0L && DateUtil.now() - sleepTs > 120000L) {
			locationManager.selectLocation("#home", true);
			locationManager.apply();
		} else {
			locationId = currentSelectedId;
		}
		onLocationSelected(locationId);
	}

	/**
	 * Forecast days follow the new subscription; the redraw runs on the GL loop.
	 */
	private void onSubscriptionChange() {
		updateLimitedDaysCount();
		getThreadController().post(() -> {
			if (AppController.this.disposing) {
				return;
			}
			AppController.this.getStageHolder().sceneView.invalidate();
		});
	}

	private void releaseHighAccuracy() {
		YoHost.get().getModel().getLocationManager().getGeoLocationMonitor().releaseHighAccuracy();
	}

	private void requestHighAccuracy() {
		YoHost.get().getModel().getLocationManager().getGeoLocationMonitor().requestHighAccuracy();
	}

	/**
	 * Runs on the GL loop at the end of afterPreload. The subclass hook runs and the stuck timer
	 * is stopped and dropped, as the launch has finished. Startup day and time overrides are
	 * applied when non-zero. Location changes are watched only from here, so launch selections do
	 * not trigger syncLandscape. onAppReady is then enqueued on the main thread.
	 */
	private void finishPreload() {
		onDisposeHook();
		Timer timer = this.launchStuckTimer;
		if (timer != null) {
			timer.stop();
			this.launchStuckTimer = null;
		}
		Moment moment = this.landscapeModel.getMomentModel().moment;
		YoActivityInput input = this.startupOptions;
		long localDay = input.localDay;
		long localTime = input.time;
		if (localDay != 0L) {
			moment.setLocalDay(localDay);
		}
		if (localTime != 0L) {
			moment.setLocalTime(localTime);
		}
		moment.apply();
		getModel().getLocation().onChange.add(this.locationDeltaListener);
		LaunchTracker.get().getSession().finish();
		SystemContext.get().mainThreadDispatcher.enqueue(() -> {
			AppController.this.onAppReady();
			return null;
		});
	}

	/**
	 * info may be null when detection was cancelled or unavailable. The stuck timer stopped for
	 * the permission dialog is restarted if not running and the app is not stopped. The detected
	 * location, possibly none, is recorded and analytics report whether a fixed home now exists.
	 * The launch then continues with "#home".
	 */
	private void onFirstLocationKnown(LocationInfo info) {
		LocationInfo locationInfo = info;
		if (this.disposing) {
			return;
		}
		this.firstLocationPending = false;
		boolean restartTimer = !this.launchStuckTimer.isRunning() && !this.stopped;
		if (restartTimer) {
			this.launchStuckTimer.reset();
			this.launchStuckTimer.start();
		}
		LocationManager lm = YoHost.get().getModel().getLocationManager();
		StringBuilder sb = new StringBuilder();
		sb.append("onFirstLocationKnown(), ");
		if (locationInfo == null) {
			sb.append("info=null");
		} else {
			sb.append("location: " + locationInfo.formatTitleWithSubtitle() + ", id=" + locationInfo.getId());
		}
		DebugLog.logInfo(sb.toString());
		lm.addFirstAutoDetectedLocation(locationInfo);
		lm.apply();
		Analytics.logEvent("on_first_location_known", (Map) null);
		Analytics.logEvent(lm.getFixedHomeId() != null ? "geo_location_found" : "geo_location_not_found", (Map) null);
		Map<String, String> eventParams = new HashMap<>();
		eventParams.put("found", BoolFormat.format(lm.getFixedHomeId() != null));
		Analytics.logEvent("geo_location_result", eventParams);
		int avail = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
		// Only status code 0 counts here, stricter than createLocationAutoDetectTask, which also
		// accepts 2.
		boolean available = avail == 0 && DeviceUtils.isLocationProviderAvailable(getContext());
		// checkSelfPermission exists from API 23, where location permission is granted at runtime;
		// earlier versions count availability alone.
		boolean enabled = Build.VERSION.SDK_INT >= 23
				? available && this.context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0
				: available;
		Map<String, String> enabledParams = new HashMap<>();
		enabledParams.put("result", BoolFormat.format(enabled));
		Analytics.logEvent("geo_location_enabled", enabledParams);
		onLocationSelected("#home");
	}

	public abstract void requestStoragePermission(PermissionCallback callback);

	/**
	 * Used by createGeoLocationDetectTask; the callback must be invoked for the permission subtask
	 * to finish and the launch to go on.
	 */
	public abstract void requestPermissions(String[] permissionList, PermissionCallback callback);

	public abstract void setOrientation(int orientation);

	/**
	 * Called from finishPreload when the launch completes, not from dispose.
	 */
	protected abstract void onDisposeHook();

	/**
	 * These methods return the same objects as getThreadController, getStageHolder,
	 * getLandscapeController and syncLandscape.
	 */
	public EventLoop getGlThreadController() {
		return getThreadController();
	}

	public StageViewController getStageViewController() {
		return getStageHolder();
	}

	public AppViewController getMainController() {
		return getLandscapeController();
	}

	public void applyLandscapeSelection(boolean force) {
		syncLandscape(force);
	}

	/**
	 * The screen layout follows the new configuration on the GL thread.
	 */
	public void onConfigurationChanged() {
		// Skipped before the GL loop exists; the disposing check repeats on the loop because
		// dispose can run in between.
		if (this.disposing || getThreadController() == null) {
			return;
		}
		getThreadController().post(() -> {
			if (AppController.this.disposing) {
				return;
			}
			AppController.this.getStageHolder().sceneView.invalidate();
		});
	}

	/**
	 * Called when the screen is left in the background: after a minute there the sleep timer
	 * ticks and the location goes back to home. startContent stops both timers again.
	 */
	public void pause() {
		// bannerTimer is null before startPreload and after dispose.
		if (this.bannerTimer == null) {
			return;
		}
		restartBannerTimer();
		restartResetTimer();
	}

	public StageDebugController getDebugScreen() {
		return this.debugScreen;
	}

	/**
	 * Test builds show their controls in the same debug panel.
	 */
	public StageDebugController getTestScreen() {
		return this.debugScreen;
	}

	/**
	 * The renderer stops drawing frames until startContent resumes it.
	 */
	public void suspend() {
		StageViewController holder = this.stageHolder;
		// Before onHostReady there is no surface view and so no renderer to pause.
		if (holder == null || holder.surfaceView == null) {
			return;
		}
		holder.getRenderer().setPaused(true);
	}

	/**
	 * The names the TV fragment knows the start-up signals by: the first frame (the splash can
	 * go), the wait screen gone after preload, and the app ready with its landscape.
	 */
	public final Signal onScreenReady = firstFrameSignal;
	/**
	 * Field initializers run in textual order, so these aliases hold the same Signal instances as
	 * the fields declared above; listeners added through either name get the same dispatches.
	 */
	public final Signal onPreloadDone = waitScreenHiddenSignal;
	public final Signal onLandscapeLoaded = uiReadySignal;
	/**
	 * Set by stopLoading and cleared by reloadLandscape; getLoadState reports it.
	 */
	private boolean landscapeLoadStopped;

	public StageViewController getViewController() {
		return getStageHolder();
	}

	/**
	 * Cancels the landscape selection in flight on the GL thread, e.g. before an activity covers
	 * the stage; getLoadState then reports it until reloadLandscape.
	 */
	public void stopLoading() {
		// The flag is set at once on the caller's thread, while the cancel itself runs on the GL
		// loop; without a selection in flight or a loop nothing changes.
		YoStageLandscapeSelectTask task = this.landscapeSelectTask;
		if (task == null || getThreadController() == null) {
			return;
		}
		this.landscapeLoadStopped = true;
		getThreadController().post(() -> task.cancel());
	}

	/**
	 * 0 when no landscape load was cut short by stopLoading, 1 when the landscape has to be loaded again.
	 */
	public int getLoadState() {
		return this.landscapeLoadStopped ? 1 : 0;
	}

	/**
	 * syncLandscape starts a new selection only if the shown landscape differs from the resolved
	 * one or a reload is pending.
	 */
	public void reloadLandscape() {
		this.landscapeLoadStopped = false;
		syncLandscape(false);
	}
}
