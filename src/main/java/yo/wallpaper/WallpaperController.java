/*
 * Keeps a live wallpaper's location, landscape, render mode, sleep state and sound volume in step
 * with settings, widgets and location data. The engine given to the constructor supplies the
 * stage, view, model and location monitor. initControllers must run before applyLandscape, because
 * applyLandscape and the selection methods use the controllers it creates. Applying the first
 * landscape fades out the wait screen, and that fade-out starts onStart2. Option,
 * random-landscape, moment, home and location events then lead to
 * resolveCurrentLocationAndLandscape2, which starts a location or landscape task only when the
 * wanted one differs from what is shown or pending. Most queued callbacks and tickers first check
 * a shared disposed flag, so work queued before dispose does nothing.
 */
package yo.wallpaper;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.ValueEvent;

import app.ui.UiSchemeController;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.Ticker;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtils;

import yo.host.RandomLandscapeManager;
import yo.host.RandomLocationController;
import yo.host.WidgetMomentChangeEvent;
import yo.host.YoHost;
import yo.host.sensor.ForecastSelection;
import yo.host.sensor.SelectLocationTask;
import yo.host.selection.StateHolder;
import yo.host.skins.WaitScreenController;
import yo.host.skins.YoStageController;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.ui.screen.wait.WaitScreen;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;
import yo.wallpaper.model.WallpaperModel;
import yo.wallpaper.model.settings.WallpaperLandscape;
import yo.wallpaper.ui.SelectionController;
import yo.wallpaper.view2.WallpaperView;

public class WallpaperController {
   /**
    * Gates extra log lines in the constructor, dispose, onPause2 and onResume2.
    */
   public static boolean DEBUG = false;
   private Wallpaper.WallpaperEngine wallpaper;
   private UiSchemeController renderer;
   private SelectionController selectionController;
   /**
    * Created in initControllers; updateAnimationMode2 turns its listening on only while animation
    * is off.
    */
   private BackgroundUpdate animationController;
   private StateHolder stateHolder;
   /**
    * Holds the info object that homeLocationListener is attached to. atomicSelectLocation2
    * replaces it, so it follows the last selected location rather than only home.
    */
   private LocationInfo homeLocationInfo;
   /**
    * The pending landscape task, or null when none is pending; its own finish callback clears it.
    */
   private YoStageLandscapeSelectTask landscapeSelectTask;
   /**
    * The pending location task, or null. While it is set, checkLandscapeSelection and
    * resolveLandscapeSelection do not start landscape changes.
    */
   private SelectLocationTask selectLocationTask;
   /**
    * Null is read as "#home" everywhere; only a widget moment change assigns it.
    */
   private String currentLocationId;
   /**
    * Runs once the wait screen has faded out, so start-up subscriptions happen after the first
    * landscape is on screen.
    */
   private WaitScreen.FinishCallback fadeOutCallback = (event) -> {
      this.onStart2();
   };
   /**
    * Any location manager change re-resolves location and landscape without forcing.
    */
   private Listener<Event> locationManagerListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         WallpaperController.this.resolveCurrentLocationAndLandscape2(false);
      }
   };
   private Listener<Event> homeLocationListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         final String landscapeId = WallpaperLandscape.getLandscapeId();
         RandomLocationController shortcutManager = YoHost.getInstance().getShortcutManager();
         // With a landscape set in the wallpaper settings, its random id is resolved; otherwise
         // the home location id is resolved. Either result is then checked as a landscape id.
         final String locationId = landscapeId != null ? shortcutManager.resolveRandomId(landscapeId) : shortcutManager.resolveLocation("#home");
         // The check runs later on the stage as a ticker, not inside the event, and is skipped
         // once disposed.
         WallpaperController.this.wallpaper.getStage().addTicker(new Ticker() {
            @Override
            public void run() {
               if (WallpaperController.this.disposed) {
                  return;
               }
               WallpaperController.this.checkLandscapeSelection(locationId);
            }
         });
      }
   };
   /**
    * A no-op listener registered on the wait controller's start signal.
    */
   private Listener<Event> emptyListener = (event) -> {
   };
   /**
    * Added to the wait controller's finish signal in onStart2, so a frame is requested when
    * waiting ends.
    */
   private Listener<Event> renderRequestListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         WallpaperController.this.wallpaper.requestRender();
      }
   };
   private Listener<Event> locationDeltaListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         if (WallpaperController.this.disposed) {
            return;
         }
         // The event carries a LocationDelta; only changes that affect home lead to a new
         // resolution.
         LocationDelta delta = (LocationDelta)((ValueEvent)event).value;
         if (delta.home) {
            final Ticker ticker = new Ticker() {
               @Override
               public void run() {
                  if (WallpaperController.this.disposed) {
                     return;
                  }
                  WallpaperController.this.resolveCurrentLocationAndLandscape2(false);
               }
            };
            // The resolution is queued on the main thread dispatcher rather than run inside the
            // location event.
            SystemContext.getInstance().mainThreadDispatcher.addTicker(ticker);
         }
      }
   };
   /**
    * Attached only while the landscape resolves to "#random" and the engine is not paused.
    * onPause2 and dispose remove it.
    */
   private final Listener<Event> randomLandscapeListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         DebugLog.logInfo("onRandomLandscapeChange(), currentId=" + YoHost.getInstance().getShortcutManager().getRandomController().getCurrentId());
         WallpaperController.this.resolveCurrentLocationAndLandscape2(false);
      }
   };
   /**
    * Set in onStart2's deferred block; until then onPause2 and onResume2 do nothing.
    */
   private boolean running = false;
   /**
    * Set by applyLandscape.
    */
   private boolean landscapeApplied = false;
   private boolean disposed = false;
   /**
    * Registered by the ticker in applyLandscape and removed in dispose; each options change runs
    * refreshWallpaper.
    */
   private Listener<Event> optionsListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         if (WallpaperController.this.disposed) {
            DebugLog.failWithStack("WallpaperController is disposed, skipped");
            new RuntimeException("WallpaperController is disposed, skipped");
            return;
         }
         WallpaperController.this.refreshWallpaper();
      }
   };
   /**
    * Starts true and follows WallpaperLandscape.isDynamic once updateAnimationMode2 runs.
    * applyRenderState maps it to render mode 1 when true and 0 when false.
    */
   private boolean animationEnabled = true;
   private Listener<Event> momentChangeListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         final WidgetMomentChangeEvent momentEvent = (WidgetMomentChangeEvent)event;
         WallpaperController.this.wallpaper.getStage().postDeferred(() -> {
            if (WallpaperController.this.disposed) {
               return null;
            }
            // Copies the widget's moment into the wallpaper's moment model, then invalidates and
            // applies it so the scene shows that time.
            MomentModel momentModel = WallpaperController.this.wallpaper.getModel().getMomentModel();
            momentModel.moment.assign(momentEvent.moment);
            momentModel.invalidateAll();
            momentModel.apply();
            Location location = WallpaperController.this.wallpaper.getModel().getLocation();
            // The location switches only when the widget id matches neither the location's id nor
            // its resolved id. For example, if id "#home" resolves to "42" and the widget id is
            // "42", no switch happens. On a switch, any pending location task is cancelled and the
            // widget id is kept for later resolutions.
            if (!CoreUtils.areEqual(location.getId(), momentEvent.widgetId) && !CoreUtils.areEqual(location.getResolvedId(), momentEvent.widgetId)) {
               if (WallpaperController.this.selectLocationTask != null) {
                  WallpaperController.this.selectLocationTask.cancel();
               }

               WallpaperController.this.currentLocationId = momentEvent.widgetId;
               WallpaperController.this.atomicSelectLocation2(momentEvent.widgetId, false);
            }

            return null;
         });
      }
   };

   /**
    * Stores the engine and a fresh StateHolder; the selection and animation controllers come later
    * from initControllers.
    */
   public WallpaperController(Wallpaper.WallpaperEngine wallpaper) {
      if (DEBUG) {
         DebugLog.logInfo("WallpaperController()");
      }

      this.wallpaper = wallpaper;
      this.stateHolder = new StateHolder();
   }

   /**
    * Starts the wait controller. On the main thread it subscribes to home info, location manager
    * and model location changes, points the panel host at home and marks the controller running.
    * On the stage it then applies the render state and asks the monitor to sleep if the engine was
    * paused.
    */
   private void onStart2() {
      if (!this.disposed) {
         WaitScreenController waitController = this.selectionController.getWaitController();
         waitController.startSignal.add(this.emptyListener);
         waitController.finishSignal.add(this.renderRequestListener);
         waitController.start();
         final LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
         SystemContext.getInstance().mainThreadDispatcher.postDeferred(() -> {
            if (WallpaperController.this.disposed) {
               return null;
            } else {
               String homeId = locationManager.resolveId("#home");
               LocationInfo info = LocationInfoCollection.geti().get(homeId);
               info.onChange.add(WallpaperController.this.homeLocationListener);
               WallpaperController.this.homeLocationInfo = info;
               locationManager.onChange.add(WallpaperController.this.locationManagerListener);
               WallpaperController.this.wallpaper.getModel().getLocation().onChange.add(WallpaperController.this.locationDeltaListener);
               Moment moment = WallpaperController.this.wallpaper.getModel().getMomentModel().moment;
               ForecastSelection panelHost = YoHost.getInstance().getPanelHost();
               if (panelHost != null) {
                  panelHost.setLocation("#home", moment);
               }

               WallpaperController.this.running = true;
               // Paused is read on the main thread before the stage post, so the stage block uses
               // that earlier value.
               final boolean paused = WallpaperController.this.wallpaper.isPaused();
               WallpaperController.this.wallpaper.getStage().postDeferred(() -> {
                  if (WallpaperController.this.disposed) {
                     return null;
                  } else {
                     WallpaperController.this.applyRenderState();
                     YoStageController locationMonitor = WallpaperController.this.wallpaper.getLocationMonitor();
                     if (paused) {
                        DebugLog.logInfo("onStart(), before requestSleep() because mainPaused");
                        locationMonitor.requestSleep();
                     }

                     return null;
                  }
               });
               return null;
            }
         });
      }
   }

   /**
    * Syncs the state holder's location id (null becomes "#home"), resets volume and re-resolves
    * the selection. After the next stage frame it invalidates the view and re-checks the animation
    * mode.
    */
   private void refreshWallpaper() {
      this.stateHolder.setLocationId(this.currentLocationId != null ? this.currentLocationId : "#home");
      this.updateBrightness();
      this.resolveCurrentLocationAndLandscape2(false);
      this.wallpaper.getStage().postAfterFrame(() -> {
         if (WallpaperController.this.disposed) {
            return null;
         } else {
            WallpaperController.this.wallpaper.getView().view.invalidate();
            WallpaperController.this.updateAnimationMode2();
            return null;
         }
      });
   }

   /**
    * Acts only when the dynamic setting differs from the stored flag. A dynamic landscape releases
    * the location monitor's sleep; a static one requests sleep. Background listening and render
    * mode then follow.
    */
   private void updateAnimationMode2() {
      boolean enabled = WallpaperLandscape.isDynamic();
      if (this.animationEnabled != enabled) {
         this.animationEnabled = enabled;
         YoStageController locationMonitor = this.wallpaper.getLocationMonitor();
         if (enabled) {
            DebugLog.logInfo("updateAnimationMode() before releaseSleep()");
            locationMonitor.releaseSleep();
         } else {
            DebugLog.logInfo("updateAnimationMode() before requestSleep()");
            locationMonitor.requestSleep();
         }

         // Background updates listen only when animation is off.
         this.animationController.setListening(!enabled);
         this.applyRenderState();
      }
   }

   private void applyRenderState() {
      // Drops pending deferred work of whichever controller is current at call time before
      // switching render mode.
      ControllerRegistry.getCurrentController().getDeferrer().clear();
      this.wallpaper.setRenderMode(this.animationEnabled ? 1 : 0);
      this.wallpaper.requestRender();
   }

   /**
    * Must run before applyLandscape, atomicSelectLocation2 and selectLandscape, which dereference
    * selectionController; dispose checks it for null before releasing.
    */
   public void initControllers() {
      this.selectionController = new SelectionController(this);
      this.animationController = new BackgroundUpdate(this);
   }

   /**
    * Ignored until onStart2 has marked the controller running. It disables the state holder and
    * re-sets volume, then on the stage applies render state and requests sleep.
    */
   public void onPause2() {
      if (this.running) {
         this.stateHolder.setEnabled(false);
         this.updateBrightness();
         this.wallpaper.getStage().postDeferred(() -> {
            if (WallpaperController.this.disposed) {
               return null;
            }
            WallpaperController.this.applyRenderState();
            YoStageController locationMonitor = WallpaperController.this.wallpaper.getLocationMonitor();
            if (WallpaperController.DEBUG) {
               DebugLog.logInfo("onPause() before requestSleep()");
            }

            locationMonitor.requestSleep();
            return null;
         });
         // While paused, random landscape switches are no longer followed;
         // resolveCurrentLocationAndLandscape2 reattaches the listener on resume if still
         // "#random".
         RandomLandscapeManager randomController = YoHost.getInstance().getShortcutManager().getRandomController();
         if (randomController.switchEvent.contains(this.randomLandscapeListener)) {
            randomController.switchEvent.remove(this.randomLandscapeListener);
         }

      }
   }

   /**
    * The state holder is enabled only for a dynamic landscape. The selection is re-resolved, and
    * after the next frame the render state is applied and sleep is released.
    */
   public void onResume2() {
      if (this.running) {
         this.stateHolder.setEnabled(WallpaperLandscape.isDynamic());
         this.updateBrightness();
         this.resolveCurrentLocationAndLandscape2(false);
         this.wallpaper.getStage().postAfterFrame(() -> {
            if (WallpaperController.this.disposed) {
               return null;
            }
            WallpaperController.this.applyRenderState();
            YoStageController locationMonitor = WallpaperController.this.wallpaper.getLocationMonitor();
            if (WallpaperController.DEBUG) {
               DebugLog.logInfo("onResume() before releaseSleep()");
            }

            locationMonitor.releaseSleep();
            if (!WallpaperController.this.landscapeApplied) {
            }

            return null;
         });
      }
   }

   /**
    * Sets sound volume, not screen brightness: the configured volume, or 0 while the engine
    * reports paused. For example, a volume of 0.6 gives 0.6 when running and 0 when paused.
    */
   public void updateBrightness() {
      float brightness = WallpaperLandscape.getVolume();
      float volume = this.wallpaper.isPaused() ? 0.0F : brightness;
      this.wallpaper.getSoundManager().setVolume(volume);
   }

   /**
    * The location defaults to "#home". The landscape comes from the wallpaper setting or, if that
    * is null, from the location's own landscape. The random listener is kept in line with that id,
    * which is then resolved, and a stage ticker compares it with what is shown.
    */
   private void resolveCurrentLocationAndLandscape2(boolean force) {
      String locationId = this.currentLocationId != null ? this.currentLocationId : "#home";
      if (locationId == null) {
         DebugLog.logSevere("resolveCurrentLocationAndLandscape(), locationId is null, skipped");
      } else {
         RandomLocationController shortcutManager = YoHost.getInstance().getShortcutManager();
         String landscapeId = WallpaperLandscape.getLandscapeId();
         if (landscapeId == null) {
            landscapeId = shortcutManager.resolveLandscapeId(locationId);
         }

         RandomLandscapeManager randomController = shortcutManager.getRandomController();
         boolean contains = randomController.switchEvent.contains(this.randomLandscapeListener);
         // A "#random" landscape subscribes and refreshes the current random choice only while not
         // paused; any other id, or being paused, removes the subscription.
         if ("#random".equals(landscapeId) && !this.wallpaper.isPaused()) {
            if (!contains) {
               randomController.switchEvent.add(this.randomLandscapeListener);
            }

            randomController.seeCurrent();
         } else if (contains) {
            randomController.switchEvent.remove(this.randomLandscapeListener);
         }

         // Resolved once here; the ticker uses these final copies together with force.
         final String resolvedLandscapeId = shortcutManager.resolveRandomId(landscapeId);
         final String targetLocationId = locationId;
         this.wallpaper.getStage().addTicker(new Ticker() {
            @Override
            public void run() {
               if (WallpaperController.this.disposed) {
                  return;
               }

               WallpaperController.this.resolveLandscapeSelection(targetLocationId, resolvedLandscapeId, force);
            }
         });
      }
   }

   public SelectionController getController() {
      return this.selectionController;
   }

   /**
    * Sets disposed first so queued callbacks stop. It then detaches the renderer, removes every
    * listener this class registered, cancels pending tasks, and nulls the engine after the lookups
    * that need it.
    */
   public void dispose() {
      if (DEBUG) {
         DebugLog.logInfo("WallpaperController.dispose()");
      }

      this.disposed = true;
      if (this.renderer != null) {
         this.renderer.detach();
      }

      ForecastSelection panelHost = YoHost.getInstance().getPanelHost();
      if (panelHost != null) {
         panelHost.changeSignal.remove(this.momentChangeListener);
      }

      Options.getRead().onChange.remove(this.optionsListener);
      if (this.selectionController != null) {
         this.selectionController.release();
         // Stopped inside the selectionController check because initControllers creates both
         // together.
         this.animationController.stop();
      }

      this.stateHolder.setEnabled(false);
      if (this.landscapeSelectTask != null) {
         this.landscapeSelectTask.cancel();
         this.landscapeSelectTask = null;
      }

      if (this.selectLocationTask != null) {
         this.selectLocationTask.cancel();
         this.selectLocationTask = null;
      }

      LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
      locationManager.onChange.remove(this.locationManagerListener);
      if (this.homeLocationInfo != null) {
         this.homeLocationInfo.onChange.remove(this.homeLocationListener);
         this.homeLocationInfo = null;
      }

      WallpaperModel model = this.wallpaper.getModel();
      if (model != null) {
         model.getLocation().onChange.remove(this.locationDeltaListener);
      }

      RandomLandscapeManager randomController = YoHost.getInstance().getShortcutManager().getRandomController();
      if (randomController.switchEvent.contains(this.randomLandscapeListener)) {
         randomController.switchEvent.remove(this.randomLandscapeListener);
      }

      this.wallpaper = null;
   }

   /**
    * A null id is logged and ignored. After a main-thread frame, the home listener moves to the
    * info of the resolved id. After a stage frame, a SelectLocationTask goes to the wait
    * controller, replaces and cancels any pending task, and gets a finish listener.
    */
   public void atomicSelectLocation2(final String locationId, final boolean force) {
      if (locationId == null) {
         DebugLog.logSevere("atomicSelectLocation(), locationId=null, skipped");
      } else {
         final WallpaperView view = this.wallpaper.getView();

         SystemContext.getInstance().mainThreadDispatcher.postAfterFrame(() -> {
            if (WallpaperController.this.disposed) {
               return null;
            } else {
               if (WallpaperController.this.homeLocationInfo != null) {
                  WallpaperController.this.homeLocationInfo.onChange.remove(WallpaperController.this.homeLocationListener);
               }

               final LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
               String resolvedId = locationManager.resolveId(locationId);
               WallpaperController.this.homeLocationInfo = LocationInfoCollection.geti().get(resolvedId);
               WallpaperController.this.homeLocationInfo.onChange.add(WallpaperController.this.homeLocationListener);
               String randomId;
               // A preferred random landscape id is computed only when selecting "#home"; other
               // locations pass null.
               if ("#home".equals(locationId)) {
                  String landscapeId = WallpaperLandscape.getLandscapeId();
                  RandomLocationController shortcutManager = YoHost.getInstance().getShortcutManager();
                  randomId = shortcutManager.resolveRandomId(landscapeId);
               } else {
                  randomId = null;
               }

               final String r = randomId;
               WallpaperController.this.wallpaper.getStage().postAfterFrame(() -> {
                  if (WallpaperController.this.disposed) {
                     return null;
                  } else {
                     SelectLocationTask task = new SelectLocationTask(view.view.stage, locationId);
                     task.setPreferredId(r);
                     // Force is passed straight to the wait controller together with the task.
                     WallpaperController.this.selectionController.getWaitController().addTask(task, force);
                     if (WallpaperController.this.selectLocationTask != null) {
                        DebugLog.logSevere("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=" + locationId);
                        WallpaperController.this.selectLocationTask.cancel();
                     }

                     WallpaperController.this.selectLocationTask = task;
                     // The finish listener clears the field and, on success, re-resolves with
                     // force so the landscape follows the new location.
                     task.onFinishCallback = WallpaperController.this.new SelectLocationFinishListener();
                     return null;
                  }
               });
               return null;
            }
         });
      }
   }

   public StateHolder getSleepState() {
      return this.stateHolder;
   }

   public Wallpaper.WallpaperEngine getWallpaper() {
      return this.wallpaper;
   }

   /**
    * Marks the landscape applied, resets selection and subscribes to widget moment changes. It
    * sets the landscape on the stage and starts a new UiSchemeController for it. It then schedules
    * the wait screen fade-out, whose callback runs onStart2, and queues a main-thread ticker that
    * refreshes and subscribes to options and random switches.
    */
   public void applyLandscape(Landscape landscape) {
      this.landscapeApplied = true;
      this.selectionController.reset();
      ForecastSelection panelHost = YoHost.getInstance().getPanelHost();
      if (panelHost != null) {
         panelHost.changeSignal.add(this.momentChangeListener);
      }

      WallpaperView view = this.wallpaper.getView();
      view.view.stage.setLandscape(landscape);
      this.renderer = new UiSchemeController(view.getStage().getComponentHost(), view.view.stage);
      this.renderer.start();
      Controller stage = this.wallpaper.getStage();
      // Pending stage work is dropped before the fade-out is posted.
      stage.getDeferrer().clear();
      stage.postOnce(() -> {
         WallpaperController.this.wallpaper.getView().waitScreen.fadeOut(WallpaperController.this.fadeOutCallback);
         return null;
      });
      // Computed now and captured by the ticker, so a later change to currentLocationId does not
      // affect this run.
      String locationId = this.currentLocationId == null ? "#home" : this.currentLocationId;
      SystemContext.getInstance().mainThreadDispatcher.addTicker(new Ticker() {
         @Override
         public void run() {
            if (WallpaperController.this.disposed) {
               return;
            }

            WallpaperController.this.refreshWallpaper();
            Options.getRead().onChange.add(WallpaperController.this.optionsListener);
            RandomLocationController shortcutManager = YoHost.getInstance().getShortcutManager();
            String landscapeId = shortcutManager.resolveLandscapeId(locationId);
            RandomLandscapeManager randomController = shortcutManager.getRandomController();
            if ("#random".equals(landscapeId) && !WallpaperController.this.wallpaper.isPaused()) {
               randomController.seeCurrent();
               if (!randomController.switchEvent.contains(WallpaperController.this.randomLandscapeListener)) {
                  randomController.switchEvent.add(WallpaperController.this.randomLandscapeListener);
               }
            }

         }
      });
   }

   /**
    * Ids starting with "#" are logged and rejected with IllegalArgumentException. Otherwise it
    * compares against the pending landscape task, or the shown landscape if none is pending. It
    * does nothing on a match or while a location task is pending. For example, with a pending task
    * for "b", the id "b" leaves everything as is.
    */
   private void checkLandscapeSelection(String landscapeId) {
      Landscape landscape = this.wallpaper.getView().view.stage.getLandscape();
      if (landscapeId.startsWith("#")) {
         ErrorLogger.log("landscapeId", landscapeId);
         throw new IllegalArgumentException("unexpected landscape id");
      } else {
         String value = landscape.info.getId();
         String selectedLandscapeId = this.landscapeSelectTask != null ? this.landscapeSelectTask.getLandscapeId() : value;
         if (CoreUtils.areEqual(selectedLandscapeId, landscapeId)) {
            return;
         }

         if (this.selectLocationTask != null) {
            return;
         }

         this.selectLandscape(landscapeId, false);
      }
   }

   /**
    * Location comes before landscape. If the target differs from the pending location task's
    * abstract id, or from the shown id when none is pending, a location selection starts and the
    * landscape is handled later by that task's forced re-resolve.
    */
   private void resolveLandscapeSelection(String locationId, String landscapeId, boolean force) {
      String shownLocationId = this.wallpaper.getModel().getLocation().getId();
      String selectedLocationId = this.selectLocationTask != null ? this.selectLocationTask.getAbstractId() : shownLocationId;
      if (!CoreUtils.areEqual(selectedLocationId, locationId)) {
         this.atomicSelectLocation2(locationId, force);
      } else {
         // Compare against the pending landscape selection, or the shown landscape when none is pending
         String currentLandscapeId = this.wallpaper.getView().view.stage.getLandscape().info.getId();
         String selectedLandscapeId = this.landscapeSelectTask != null ? this.landscapeSelectTask.getLandscapeId() : currentLandscapeId;
         // Both ids go through LandscapeInfo.normalizeId, so ids that normalize to the same value
         // count as the same landscape.
         if (!CoreUtils.areEqual(LandscapeInfo.normalizeId(selectedLandscapeId), LandscapeInfo.normalizeId(landscapeId))) {
            if (this.selectLocationTask != null) {
               return;
            }

            this.selectLandscape(landscapeId, false);
         }
      }
   }

   /**
    * Cancels any pending landscape task and creates one for the view's stage. Its finish callback
    * disposes it and clears the field; after start, a still-pending task goes to the wait
    * controller with force.
    */
   public void selectLandscape(String landscapeId, boolean force) {
      if (this.landscapeSelectTask != null) {
         this.landscapeSelectTask.cancel();
      }

      YoStage yoStage = this.wallpaper.getView().view.stage;
      this.landscapeSelectTask = new YoStageLandscapeSelectTask(yoStage, landscapeId);
      this.landscapeSelectTask.onFinishCallback = new Task2.FinishCallback() {
         @Override
         public void onFinish(TaskEvent event) {
            // With the field cleared, later comparisons fall back to the landscape on the stage.
            WallpaperController.this.landscapeSelectTask.dispose();
            WallpaperController.this.landscapeSelectTask = null;
         }
      };
      this.landscapeSelectTask.start();
      // The task may have finished and cleared itself during start()
      if (this.landscapeSelectTask != null) {
         this.selectionController.getWaitController().addTask(this.landscapeSelectTask, force);
      }

   }

   /**
    * Runs when a SelectLocationTask finishes. On success it clears pending stage work and queues a
    * forced re-resolve on the main thread, so the landscape matches the newly selected location.
    */
   class SelectLocationFinishListener implements Task2.FinishCallback {
      @Override
      public void onFinish(TaskEvent event) {
         SelectLocationTask task = (SelectLocationTask)event.getTask();
         // Clears the field only for the task it holds, so an older cancelled task finishing late
         // does not clear a newer pending one.
         if (task == WallpaperController.this.selectLocationTask) {
            WallpaperController.this.selectLocationTask = null;
         }

         // Cancelled or failed tasks trigger no further resolution.
         if (!task.isCancelled() && task.getError() == null) {
            WallpaperController.this.wallpaper.getStage().getDeferrer().clear();
            final Ticker ticker = new Ticker() {
               @Override
               public void run() {
                  if (WallpaperController.this.disposed) {
                     return;
                  }

                  WallpaperController.this.resolveCurrentLocationAndLandscape2(true);
               }
            };
            SystemContext.getInstance().mainThreadDispatcher.addTicker(ticker);
         }
      }
   }
}
