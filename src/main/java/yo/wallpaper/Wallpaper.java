/*
 * Runs a live wallpaper whose engines each own a GL runtime and start up in a relay across
 * threads. The surface signal starts the host load on the main thread, the model is made on the
 * stage thread, and the location is selected on the main thread. Then the stage art, UI atlas,
 * view, controller and first landscape follow on the stage. Every hop checks isDestroyed, so a
 * destroyed engine stops the chain wherever it is. Teardown releases the stage-owned objects on
 * the GL thread before the service's own destroy runs.
 */
package yo.wallpaper;

import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.audio.AudioSession;
import app.bitmap.BitmapManager;
import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.eventloop.EventLoop;
import app.text.layout.FontManager;

import rs.lib.gl.GLWallpaperRuntime;
import rs.lib.gl.GLWallpaperService;
import rs.lib.gl.control.UiManager;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.TaskGroup;

import yo.host.DpiUiLayer;
import yo.host.RandomLocationController;
import yo.host.YoHost;
import yo.host.stage.HostFontProvider;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.location.Location;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.settings.WallpaperLandscape;
import yo.wallpaper.view2.ClassicWallpaperViewController;
import yo.wallpaper.view2.PhoneWallpaperViewController;
import yo.wallpaper.view2.WallpaperStageBinder;
import yo.wallpaper.view2.WallpaperStageProvider;
import yo.wallpaper.view2.WallpaperView;

/**
 * The live wallpaper service. Each engine draws the home location's landscape through its own GL
 * runtime and lets a WallpaperController keep location, landscape and sleep state in step with
 * the options.
 */
public class Wallpaper extends GLWallpaperService {

    @Override
    public Engine onCreateEngine() {
        // Each call gives a fresh engine with its own runtime, view, model and controller.
        return new WallpaperEngine();
    }

    /**
     * Startup: the GL surface brings the stage, the host load brings the model, then the YoStage,
     * the view and the controller are built on the stage thread and the first landscape is loaded;
     * the controller takes over once it is applied.
     */
    public class WallpaperEngine extends GLWallpaperEngine {
        /**
         * Set once in onDestroy and read at every startup hop and in the weather refresh; once it
         * is true, pending callbacks return without touching the engine.
         */
        public boolean isDestroyed;
        /**
         * Weather auto-update of the wallpaper location, from the remote config.
         */
        public boolean autoUpdate;
        /**
         * Posts to the stage thread, so applyAutoUpdate always runs on the thread that createModel
         * uses; onDestroy removes this listener from the remote config signal.
         */
        public final Listener<Event> weatherUpdateListener = e -> getStage().post(() -> {
            applyAutoUpdate();
            return null;
        });
        private final WallpaperView view = new WallpaperView();
        /**
         * Made on the stage thread by createModel; null before that and after releaseStage.
         */
        private WallpaperModel model;
        private AudioSession soundManager;
        private WallpaperStageProvider stageProvider;
        private WallpaperController controller;
        private WallpaperStageBinder binder;
        /**
         * Starts true: the engine counts as paused until the first visibility callback says it is
         * shown.
         */
        private boolean paused = true;
        /**
         * Starts at the middle of the 0..1 range, so the landscape is centered until the launcher
         * reports an offset.
         */
        private float offset = 0.5f;

        /**
         * Removes itself first, so a recreated surface does not start the host load a second time,
         * then hands the load to the main thread.
         */
        private final Listener<Event> surfaceListener = new Listener<Event>() {
            @Override
            public void onEvent(Event e) {
                view.stage.surfaceCreatedSignal.remove(this);
                SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                    YoHost.getInstance().requestLoad(WallpaperEngine.this::onHostReady);
                    return null;
                });
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            DebugLog.logInfo("Wallpaper.onCreate()");
            // Set up lazily, as the main screen does: the wallpaper may be the first user in the process.
            if (BitmapManager.getInstance() == null) BitmapManager.init(getApplicationContext());
            // The runtime is the renderer, and its GL thread is the engine's stage thread (see
            // getStage); the listener is added before setRenderer, ahead of any surface callback.
            view.stage = new GLWallpaperRuntime(this, "wallpaper");
            view.stage.surfaceCreatedSignal.add(surfaceListener);
            setRenderer(view.stage);
            // Frames run on while the stage loads, so its wait screen animates and fades; the
            // controller sets the render mode once it runs.
            setRenderMode(1);
        }

        /**
         * Main thread, host loaded.
         */
        private void onHostReady() {
            // The host load may finish after onDestroy; a destroyed engine then creates nothing,
            // not even the audio session that onDestroy would have released.
            if (isDestroyed) return;
            soundManager = new AudioSession(getApplicationContext(), "sound");
            RandomLocationController shortcuts = YoHost.getInstance().getShortcutManager();
            // A landscape chosen in the wallpaper settings wins; null means none was chosen, and
            // the home location's landscape is used.
            String landscapeId = WallpaperLandscape.getLandscapeId();
            if (landscapeId == null) {
                landscapeId = shortcuts.resolveLandscapeId("#home");
            }
            // Resolved here on the main thread, so the stage thread gets the final id.
            String resolvedLandscapeId = shortcuts.resolveRandomId(landscapeId);
            getStage().post(() -> {
                createModel(resolvedLandscapeId);
                return null;
            });
        }

        /**
         * Stage thread: the model belongs to the stage, as the main screen's does. The location is
         * selected on the main thread, where the location manager lives, and the stage is built
         * once the location is known.
         */
        private void createModel(String landscapeId) {
            if (isDestroyed) return;
            model = new WallpaperModel();
            Location location = model.getLocation();
            // Only select's completion moves on to createStage, after the moment model is applied;
            // the cache refresh below starts right after select is called, not in its callback.
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                if (isDestroyed) return null;
                location.select("#home", () -> {
                    if (isDestroyed) return;
                    model.getMomentModel().apply();
                    createStage(landscapeId);
                });
                new WeatherCacheUpdate(this, location.getMainId(), location.weather).invoke();
                return null;
            });
            // The model field is already set, so the flag reaches the current weather at once,
            // while the location is still being selected.
            applyAutoUpdate();
        }

        /**
         * Stage thread.
         */
        private void createStage(String landscapeId) {
            if (isDestroyed) return;
            // getStageOrCreate makes the YoStage on first use; stageProvider.init and start wait
            // for loading, in onStageLoaded.
            stageProvider = new WallpaperStageProvider(this);
            YoStage stage = stageProvider.getStageOrCreate();
            // The stage's own art and the UI atlas load first, as on the main screen: the stage
            // and its controls are set up with them.
            app.landscape2.Engine.create(Thread.currentThread());
            // Sets the shared DisplayInfo.uiDpiId and the font manager's dpi id from the same
            // suggestion in one expression.
            view.stage.getFontManager().setDpiId(DisplayInfo.uiDpiId = DisplayInfo.suggestUiDpiId(getApplicationContext()));
            DpiUiLayer ui = new DpiUiLayer(view.stage);
            TaskGroup load = new TaskGroup();
            load.add(stage.getTextureController().requestLoadTask());
            load.add(ui);
            // Startup goes on only when every task succeeded and the engine is alive; on failure
            // it ends here and no controller is made.
            load.onFinishCallback = e -> {
                if (!isDestroyed && load.isSuccess()) onStageLoaded(stage, ui, landscapeId);
            };
            load.start();
        }

        /**
         * Stage thread, the stage's art and the UI atlas loaded.
         */
        private void onStageLoaded(YoStage stage, DpiUiLayer ui, String landscapeId) {
            // The one UI atlas serves as the engine's atlas, its UI atlas, the UI manager's atlas
            // and the font atlas; the layer that loaded it is released once it is handed out.
            TextureAtlas uiAtlas = ui.getUiSprite();
            app.landscape2.Engine.get().atlas = uiAtlas;
            app.landscape2.Engine.get().uiAtlas = uiAtlas;
            ((UiManager) view.stage.getUiManager()).setUiAtlas(uiAtlas);
            ui.releaseUiLayer();
            FontManager fontManager = view.stage.getFontManager();
            fontManager.initialize(uiAtlas);
            fontManager.setProvider(new HostFontProvider(fontManager));
            stageProvider.init();
            // Tablets get the classic view and all other devices the phone view; either one points
            // at the YoStage and is added to the runtime's stage.
            view.view = DisplayInfo.isTablet ? new ClassicWallpaperViewController(this) : new PhoneWallpaperViewController(this);
            view.view.stage = stage;
            view.getStage().addChild(view.view);

            // The controller and its sub-controllers exist before the binder attaches and the
            // stage provider starts.
            controller = new WallpaperController(this);
            controller.initControllers();
            binder = new WallpaperStageBinder(controller);
            binder.attach();
            stageProvider.start();

            // The first landscape loads behind the wait screen; a failed task, or one that ends
            // after destroy, is dropped and nothing is applied.
            LandscapeLoadTask task = LandscapeLoadTaskFactory.build(stage, landscapeId);
            task.onFinishCallback = e -> {
                if (isDestroyed || !task.isSuccess()) return;
                controller.applyLandscape(task.landscape);
            };
            controller.getController().getWaitController().addTask(task, true);
        }

        private void applyAutoUpdate() {
            // Read anew on every call, from createModel and from the remote config listener;
            // before a model exists, only the field is set.
            autoUpdate = YoHost.getInstance().getAppSettings().isAggressiveBackgroundDownloadForbidden();
            if (model != null) {
                model.getLocation().weather.current.setAutoUpdate(autoUpdate);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Stored even before the controller exists, so isPaused holds the last visibility; the
            // controller hears of changes only once startup is done.
            paused = !visible;
            if (controller == null) return;
            if (visible) {
                controller.onResume2();
            } else {
                controller.onPause2();
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Kept even before startup ends, so getOffset gives the latest pan once the stage is
            // ready.
            offset = xOffset;
            if (stageProvider == null) return;
            getStage().post(() -> {
                // Checked again on the stage thread, because releaseStage may clear the provider
                // after this was posted.
                if (stageProvider != null) stageProvider.applyParallax(xOffset);
                return null;
            });
        }

        @Override
        public void onDestroy() {
            DebugLog.logInfo("Wallpaper.onDestroy()");
            // Set first, so pending startup callbacks and refreshes stop before the stage is
            // released.
            isDestroyed = true;
            YoHost.getInstance().getAppSettings().remoteConfigSignal.remove(weatherUpdateListener);
            // What the stage thread owns is let go on that thread, before it ends.
            CountDownLatch released = new CountDownLatch(1);
            // queueEvent runs releaseStage on the GL thread; the wait is capped at two seconds and
            // its result is not checked, so onDestroy goes on either way.
            queueEvent(() -> {
                releaseStage();
                released.countDown();
            });
            try {
                released.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the thrown exception cleared, then teardown
                // carries on.
                Thread.currentThread().interrupt();
            }
            if (soundManager != null) {
                soundManager.release();
                soundManager = null;
            }
            super.onDestroy();
        }

        /**
         * Releases the controller, the binder, the stage provider and then the model with its
         * weather auto-update turned off; each field is nulled, so a second call does nothing.
         */
        private void releaseStage() {
            if (controller != null) {
                controller.dispose();
                controller = null;
            }
            if (binder != null) {
                binder.detach();
                binder = null;
            }
            if (stageProvider != null) {
                stageProvider.dispose();
                stageProvider = null;
            }
            if (model != null) {
                model.getLocation().weather.current.setAutoUpdate(false);
                model.dispose();
                model = null;
            }
        }

        /**
         * The stage thread of this engine's GL runtime.
         */
        public EventLoop getStage() {
            return view.stage.getGlThread();
        }

        public WallpaperView getView() {
            return view;
        }

        public WallpaperModel getModel() {
            // Null before createModel has run on the stage thread, and after release.
            return model;
        }

        public boolean isPaused() {
            return paused;
        }

        public WallpaperStageProvider getLocationMonitor() {
            // The stage provider; null until createStage and after releaseStage.
            return stageProvider;
        }

        public AudioSession getSoundManager() {
            return soundManager;
        }

        /**
         * Horizontal home screen offset, 0..1, that pans the landscape.
         */
        public float getOffset() {
            return offset;
        }
    }
}
