/*
 * Hosts the main screen. onCreateView builds the stage controller (viewController) and a set of
 * helper controllers, then waits for the controller's ui-ready signal to finish startup in
 * afterAppReady. Work that arrives before that point is parked in pending fields and replayed once
 * appReady is true: the launch or new intent, an activity result, a triggered alarm or a startup
 * input. Settings, radar, photo editor, location properties and weather settings are opened
 * through an ActivityResultController keyed by request code, with beginBusy/endBusy around each,
 * so a pause while one is shown does not suspend the stage. Stage and model work is queued on the
 * GL thread and UI work is posted to the main thread, and those callbacks check disposed because
 * they can outlive the view.
 */
package yo.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.deskclock.AlarmInitReceiver;
import com.google.android.play.core.install.model.AppUpdateType;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.AppBootstrap;
import app.main.ActivityResultController;
import app.main.PermissionCallback;
import app.main.PermissionUiController;
import app.main.AppController;
import p.b.location.LocationModelHolder;
import app.view.StageSurfaceView;
import app.main.stage.screen.StageDebugController;
import app.ui.FpsOverlay;
import app.ui.StageViewController;
import app.server.config.ServerConfig;
import app.view.anim.fade.SplashHider;
import app.core.AnalyticsKeys;
import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.events.ValueEvent;
import app.download.FilePurgeManager;
import app.util.DeviceUtils;
import app.util.SystemServices;
import radar.tile.LocationCategory;
import android.util.Base64;

import rs.lib.mp.Analytics;
import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.astro.GeoPosition;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.file.FileUtil;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.ThreadedTask;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtils;

import yo.activity.guide.GuideHost;
import yo.activity.guide.TutorialStepController;
import yo.activity.guide.NewLandscapesGuide;
import yo.alarm.AlarmHelper;
import yo.alarm.lib.data.AlarmInstance;
import yo.app.R;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.host.LocationPermissionHelper;
import yo.host.StoragePermissionWizard;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.migration2.StoreSettings;
import yo.host.migration2.SubscriptionStatus;
import yo.host.options.GeneralOptions;
import yo.host.options.LocationIdStore;
import yo.host.options.ValdeRoOptions;
import yo.host.options.SoundOptions;
import yo.host.ratedialog.PlayStoreHelper;
import yo.host.ratedialog.FiveStarDialog;
import yo.host.help.HelpController;
import yo.host.widget.WidgetPicker;
import yo.host.geolocation.GoogleGeoLocationMonitor;
import yo.host.migration.MoveLandscapesToPermittedStorageTask;
import yo.host.remoteconfig.RemoteConfigController;
import yo.host.ui.landscape.LandscapeEditor;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.cardimage.FileInfoReader.FileInfo;
import yo.host.ui.landscape.actionmode3.LandscapeImportTask;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSearchPresenter;
import yo.host.ui.location.organizer.request.ActionRequest;
import yo.host.ui.location.organizer.request.ListRequest;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;
import yo.lib.model.server.LandscapeServer;
import yo.radar.RadarActivity;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.ProgressView;

/**
 * Lifecycle overrides do only base-class work when skipLifecycle is set or when viewController is
 * null. viewController stays null when onCreateView returns early on a startup error, so each
 * override checks it before touching any helper.
 */
public class MainFragment extends AppFragment {
   /**
    * Static, so it applies to every instance; when true, the lifecycle overrides skip their own
    * setup and teardown and handleIntent does nothing. The alarm listener work in onStart/onStop
    * and the alarm-mode exit in onDestroy still run.
    */
   private static boolean skipLifecycle;
   /**
    * Gates only the DebugLog.logInfo traces in lifecycle and navigation methods; the other
    * DebugLog calls here log regardless.
    */
   public static boolean debugLogging;
   /**
    * Built in onCreateView and nulled in onDestroyView; it is also null after an early
    * startup-error return, which every lifecycle override checks.
    */
   protected RewardedVideoCallbacks viewController;
   private RelativeLayout rootLayout;
   /**
    * True when onCreate got no saved state. Only then is the launch intent passed to
    * handleIntent2, so a recreated fragment does not process the launch intent a second time.
    */
   private boolean firstLaunch;
   /**
    * Kept from onCreate because the search presenter is only created later in afterAppReady and
    * restores its state from this bundle.
    */
   private Bundle savedState;
   /**
    * Parsed from a new intent in handleIntent; runAppReadyActions consumes and clears it once the
    * app is ready and resumed.
    */
   private YoActivityInput pendingInput;
   /**
    * Intent that arrived before appReady; afterAppReady handles it and then clears it.
    * alarmListener also reads it so one alarm is not queued twice.
    */
   private Intent pendingIntent;
   /**
    * Single slot for an activity result delivered before appReady; a second early result replaces
    * the first and a severe log records the overwrite.
    */
   private ActivityResultData myAppReadyActivityResult;
   /**
    * Latest landscape selection task. Each new selection cancels one that is still running, so
    * only the newest preview is applied; onDestroyView cancels it too.
    */
   private YoStageLandscapeSelectTask landscapeSelectTask;
   private GuideHost guideController;
   private NotificationController notificationHandler;
   private OverflowMenuController overflowMenuController;
   private ShareController shareController;
   /**
    * When set, the next onResume clears it and hides the share controller's dialog.
    */
   private boolean wallpaperPending;
   private FiveStarDialog fiveStarDialog;
   private ReportSender reportSender;
   private StartupHelper billingHelper;
   private FpsOverlay fpsOverlay;
   private AppIndexController appIndexController;
   private MainAlarmController alarmController;
   private LaunchStatsReporter launchStatsReporter;
   private HelpController hintController;
   private LocationSearchPresenter searchController;
   private WidgetPicker widgetPicker;
   private ActivityResultController activityResultRouter;
   private BackStackController backStackController;
   private ExitAdController exitAdController;
   private SubscriptionController subscriptionController;
   private AppUpdateController appUpdateController;
   private PermissionUiController permissionRequester;
   private LocationPermissionHelper locationPermissionHelper;
   private AppBootstrap appBootstrap;
   /**
    * Restored from the saved bundle in onCreate; onAppStart reopens the search when it is true and
    * then clears it.
    */
   private boolean searchOpened;
   /**
    * Created in onCreateView with a 5000 ms period; its tick calls updateSystemUi. After appReady
    * every touch restarts it, so the system UI is reapplied 5000 ms after the last touch.
    */
   private Timer splashTimer;
   /**
    * Main location info, read and written on the main thread only (getLocationResult checks the
    * thread). locationDeltaListener refreshes it, and openRadar uses it as a fallback for
    * coordinates.
    */
   private LocationInfo locationResult;
   private ProgressView progressView;
   /**
    * Alarm that started before appReady; afterAppReady handles it at its very end, and onStop
    * drops it.
    */
   private AlarmInstance pendingAlarm;
   private LandscapeOrganizerController landscapeOrganizerController;
   /**
    * Added in onStart and removed in onStop, so alarms are only taken while the fragment is
    * started.
    */
   private Listener<AlarmInstance> alarmListener = new Listener<AlarmInstance>() {
      @Override
      public void onEvent(AlarmInstance alarm) {
         DebugLog.logDebugFormat("MainFragment", "onAlarmStarted id=%d, appReady=%b",
            alarm.id, MainFragment.this.appReady);
         // Alarm mode is entered at once, even before the app is ready, so the activity shows the
         // alarm state early.
         if (!MainFragment.this.getMainActivity().isAlarmMode()) {
            MainFragment.this.getMainActivity().enterAlarmMode();
         }

         if (MainFragment.this.appReady) {
            MainFragment.this.alarmController.handleAlarmInstance(alarm);
            return;
         }

         // When the parked intent is itself an alarm trigger, the alarm reaches alarmController
         // through handleAfterAppReadyIntent. Keeping it as pendingAlarm as well would handle the
         // same alarm twice.
         Intent intent = MainFragment.this.pendingIntent;
         if (intent == null || !"com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(
            intent.getAction())) {
            DebugLog.logDebug("MainFragment", "onAlarmStarted: setting as pending");
            MainFragment.this.pendingAlarm = alarm;
         }
      }
   };
   /**
    * These three handlers are added to viewController's signals in onCreateView and removed in
    * onDestroyView: first frame hides the splash, the hidden wait screen reapplies volume, and ui
    * ready runs afterAppReady.
    */
   private Listener hideSplashListener = event -> hideSplash();
   private Listener brightnessListener = event -> refreshLocation();
   private Listener appReadyListener = event -> afterAppReady();
   /**
    * Forwards the search presenter's permission requests; the request carries the permission names
    * and the callback that receives the grant results.
    */
   private Listener locationSelectListener = event -> {
      ListRequest request = (ListRequest)event;
      this.requestPermissions(request.names, request.callback);
   };
   private Listener<Event> openActivityListener = event -> this.openLocationProperties((ActionRequest)event);
   /**
    * Applies the location picked in search, with its home flag and the changed flag passed as
    * ensureInstalled.
    */
   private Listener<Event> organizerFinishListener = event -> {
      LocationSearchPresenter.LocationSelectedEvent e = (LocationSearchPresenter.LocationSelectedEvent)event;
      this.applyLocationSelection(e.locationId, e.home, e.changed);
   };
   /**
    * Result for request code 21 (location properties). extras[0] is true on the finish event,
    * which balances the beginBusy from openLocationProperties; with no result data only the busy
    * count changes.
    */
   private ResultListener locationResultListener = event -> {
      boolean isFinishEvent = (Boolean)event.extras[0];
      if (isFinishEvent) {
         this.endBusy();
      }

      Intent data = event.intent;
      if (data == null) {
         return;
      }

      // The location model is invalidated and reapplied so edits made in the properties screen
      // take effect, then a visible search refreshes its list too.
      LocationManager man = YoHost.getInstance().getModel().getLocationManager();
      man.invalidate();
      man.apply();
      if (this.searchController.isVisible()) {
         this.searchController.onLocationPropertiesResult(data);
      }
   };
   /**
    * Result for request code 22 (photo editor); the finish event balances openValdeRo's beginBusy
    * before the result is applied.
    */
   private ResultListener valdeRoResultListener = event -> {
      boolean isFinishEvent = (Boolean)event.extras[0];
      if (isFinishEvent) {
         this.endBusy();
      }

      this.handleValdeRoResult(event.resultCode, event.intent);
   };
   private Listener emptyListener = event -> {};
   /**
    * Subscribed to the activity's configurationBus. searchController is null until appReady, hence
    * the null check before forwarding to a visible search.
    */
   private Listener viewRefreshListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         MainFragment.this.viewController.onConfigurationChanged();
         if (MainFragment.this.searchController != null && MainFragment.this.searchController.isVisible()) {
            MainFragment.this.searchController.onConfigurationChanged();
         }
      }
   };
   /**
    * Attached to surface touch events in afterAppReady. Each touch restarts splashTimer from zero
    * and stamps lastActivityTime, which getLastActivityTime exposes.
    */
   private Listener frameTimerListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         if (MainFragment.this.appReady) {
            MainFragment.this.splashTimer.stop();
            MainFragment.this.splashTimer.start();
         }

         MainFragment.this.lastActivityTime = System.currentTimeMillis();
      }
   };
   /**
    * Set on the surface view only on emulators; returning false leaves each key event for the
    * view's other handling.
    */
   private View.OnKeyListener emptyKeyListener = new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
         return false;
      }
   };
   private Listener layoutRefreshListener = event -> refreshLayout();
   /**
    * Result for request code 19 (settings). The result code is used as a menu item id: deferResult
    * runs handleMenuAction at once when resumed, else parks it for refresh().
    */
   private ResultListener settingsResultListener = event -> {
      boolean isFinishEvent = (Boolean)event.extras[0];
      this.deferResult(event.resultCode, event.intent);
      if (isFinishEvent) {
         this.endBusy();
      }
   };
   private Listener systemUiListener = event -> updateSystemUi();
   // opens the location search on the main thread unless the fragment is already gone
   private Listener searchStateListener = event -> SystemContext.getInstance().mainThreadDispatcher.enqueue(() -> {
      if (this.disposed) {
         return null;
      }
      this.openSearch();
      return null;
   });
   /**
    * Added with once on the wizard's result signal; clearing the field lets the next
    * showLocationPermissionWizard start without the pending-helper error.
    */
   private Listener locationWizardDismissListener = new Listener() {
      @Override
      public void onEvent(Object event) {
         MainFragment.this.locationPermissionHelper = null;
      }
   };
   /**
    * Debug-only traces of the file purge task group, attached in afterAppReady and detached in
    * onDestroyView when Debug2.debugEnabled.
    */
   private Listener fileTaskStartListener = event -> DebugLog.logInfo("FilePurgeManager.runningFileTasks.start");
   private Listener fileTaskFinishListener = event -> DebugLog.logInfo("FilePurgeManager.runningFileTasks.finish");
   /**
    * Attached in registerAppListeners. Only a delta flagged all or info refreshes locationResult,
    * and the read is posted to the main thread because that field is main-thread state.
    */
   private Listener locationDeltaListener = new Listener<Event>() {
      @Override
      public void onEvent(Event event) {
         LocationDelta delta = (LocationDelta)((ValueEvent)event).value;
         if (delta.all || delta.info) {
            SystemContext.getInstance().mainThreadDispatcher.post(new Function0<Unit>() {
               @Override
               public Unit invoke() {
                  MainFragment fragment = MainFragment.this;
                  if (fragment.disposed) {
                     return null;
                  }
                  fragment.locationResult = fragment.viewController.getModel().getLocation()
                     .getMainInfo();
                  return null;
               }
            });
         }
      }
   };
   /**
    * Created at field initialisation, so bound to the looper of the thread that constructs the
    * fragment; used only for the delayed post in onSearchClosed.
    */
   private Handler handler = new Handler();
   /**
    * Mirrors onStart/onStop so afterAppReady knows whether to run onAppStart itself.
    */
   private boolean started = false;
   /**
    * Set once in afterAppReady; a second successful call throws. Most entry points return early or
    * park their work while it is false.
    */
   private boolean appReady = false;
   /**
    * Set by registerAppListeners on the GL thread; onDestroyView removes the location and
    * search-signal listeners only when it is true.
    */
   private boolean listenersAttached = false;
   /**
    * True from refresh (post-resume) until onPause; deferResult uses it.
    */
   private boolean resumed = false;
   /**
    * -1 means no deferred menu action.
    */
   private int pendingResultCode = -1;
   /**
    * Count of native windows (activities, search, hints) begun with beginBusy and not yet ended.
    * While it is above zero, onPause and afterAppReady do not pause or suspend the stage.
    */
   private int busyCount = 0;
   /**
    * Used only to log when onCreateView runs more than once on the same instance.
    */
   private int createCount = 0;
   private long lastActivityTime = 0L;

   /**
    * Runs when the wait screen hides and reapplies the sound volume through updateBrightness.
    */
   private void refreshLocation() {
      updateBrightness();
      YoHost.getInstance().getModel().getLocationManager();
   }

   /**
    * Runs on the first frame: fades the splash out and sets it GONE once the fade finishes, so it
    * no longer takes space or touches.
    */
   private void hideSplash() {
      View viewSplash = view.findViewById(R.id.splash_view);
      SplashHider hider = new SplashHider(viewSplash);
      hider.onFinish.once((Listener)(e -> viewSplash.setVisibility(View.GONE)));
      hider.start();
   }

   /**
    * Called only from afterAppReady. Saved state is restored before listeners are wired, and the
    * presenter gets the result router for launching activities and the back stack controller as
    * its listener.
    */
   private void initSearchController() {
      searchController = new LocationSearchPresenter(this);
      if (savedState != null) {
         searchController.onRestoreInstanceState(savedState);
      }

      searchController.setActivityLauncher(activityResultRouter);
      searchController.permissionRequests.add(locationSelectListener);
      searchController.infoRequests.add(openActivityListener);
      searchController.selected.add(organizerFinishListener);
      searchController.setListener(backStackController);
   }

   /**
    * Removes the same three listeners that initSearchController added, then destroys the
    * presenter; afterwards searchController is null.
    */
   private void releaseSearchController() {
      searchController.permissionRequests.remove(locationSelectListener);
      searchController.infoRequests.remove(openActivityListener);
      searchController.selected.remove(organizerFinishListener);
      searchController.onDestroy();
      searchController = null;
   }

   /**
    * Looks up the installed HttpResponseCache by reflection and flushes it when pausing;
    * getInstalled returns null when no cache is installed, and any exception is ignored so onPause
    * continues.
    */
   private void flushHttpCache() {
      try {
         Object cache = Class.forName("android.net.http.HttpResponseCache")
            .getMethod("getInstalled", (Class<?>[])null).invoke(null, (Object[]) null);
         if (cache != null) {
            Class.forName("android.net.http.HttpResponseCache").getMethod("flush",
               (Class<?>[])null).invoke(cache, (Object[]) null);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Queued on the GL thread from afterAppReady, so it can run after the view is gone. The
    * disposed check skips registration then, leaving listenersAttached false so onDestroyView does
    * not try to remove listeners that were never added.
    */
   private void registerAppListeners() {
      if (this.disposed) {
         return;
      }

      this.listenersAttached = true;
      this.viewController.getModel().getLocation().onChange.add(locationDeltaListener);
      this.viewController.getStageViewController().sceneView.getHeaderController().getLocationController().getSearchSignal().add(searchStateListener);
      // In debug builds the stage debug screen opens once the stage is ready, unless it is already
      // open.
      this.viewController.getMainController().onStageReady = () -> {
         StageDebugController debugController = viewController.getDebugScreen();
         if (DebugLog.isDebugBuild && !debugController.isOpen()) {
            debugController.open();
         }
      };
   }

   /**
    * Applies a startup input from a new intent: the moment change on the GL thread and a location
    * switch if the input names one. The only caller checks pendingInput first, so the exception
    * marks a broken call order.
    */
   private void runAppReadyActions() {
      YoActivityInput input = this.pendingInput;
      if (input == null) {
         throw new RuntimeException("myAppReadyInput is null");
      }

      // Precedence: a nonzero day wins over time, and with both zero the moment goes live.
      // Example: day 0 with time t sets local time t; day d with time t sets day d and ignores t.
      long day = input.localDay;
      final long time = input.time;
      final String locationId = input.locationId;
      // Cleared before queuing so a later resume does not apply the same input again.
      this.pendingInput = null;
      this.viewController.getGlThreadController().queueEvent(() -> {
         if (this.disposed) {
            return;
         }

         Moment m = this.viewController.getModel().getMomentModel().moment;
         if (day != 0L) {
            m.setLocalDay(day);
         } else if (time != 0L) {
            m.setLocalTime(time);
         } else {
            m.goLive();
         }

         m.apply();
         // The back stack root changes on the main thread only when the current main location
         // differs, while selectLocationAtomic switches the stage location on the GL thread.
         if (locationId != null) {
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
               if (this.disposed) {
                  return null;
               }

               String current = this.viewController.getModel()
                  .getLocation().getMainResolvedId();
               if (CoreUtils.areEqual(current, locationId)) {
                  return null;
               }

               this.backStackController.changeRootLocation(locationId);
               return null;
            });
            this.viewController.selectLocationAtomic(locationId, true);
         }
      });
   }

   /**
    * Below API 29 the request is logged as an error and nothing is shown; from 29 on the
    * background location wizard runs.
    */
   private void requestWallpaperPermission() {
      if (Build.VERSION.SDK_INT < 29) {
         ErrorLogger.logException(new IllegalStateException("Wallpaper permission asked prior Android Q"));
         return;
      }

      this.showLocationPermissionWizard();
   }

   private void hideProgress() {
      this.progressView.setVisibility(View.GONE);
   }

   /**
    * Pauses and then suspends the stage controller; onPause and afterAppReady call it only when
    * busyCount is zero.
    */
   private void onAppPause() {
      if (debugLogging) {
         DebugLog.logInfo("onApplicationPause()");
      }

      this.viewController.pause();
      this.viewController.suspend();
   }

   /**
    * Runs when the app is ready and resumed, from onResume or afterAppReady. In the free edition
    * the subscription controller resumes, and a missing billing controller is treated as an error;
    * then any pending startup input is applied.
    */
   private void handleBillingAndPending() {
      if (HostConfig.isFree()) {
         if (YoHost.getInstance().getBillingController() == null) {
            throw new IllegalStateException("BillingController is null");
         }
         this.subscriptionController.onResume();
      }

      if (this.pendingInput != null) {
         this.runAppReadyActions();
      }
   }

   private void onSearchClosed() {
      if (debugLogging) {
         DebugLog.logInfo("MainFragment.onSearchClosed()");
      }

      // Balances the beginBusy from onSearchOpened.
      this.endBusy();
      this.handler.postDelayed(() -> {
         if (this.getViewController() == null) {
         }
      }, 300L);
   }

   private void onSearchOpened() {
      if (debugLogging) {
         DebugLog.logInfo("MainFragment.onSearchOpened()");
      }

      // Counts the open search as a native window so a pause while it is shown does not suspend
      // the stage.
      this.beginBusy();
   }

   /**
    * Runs once both started and appReady hold, from onStart or afterAppReady, whichever comes
    * last. It starts app indexing when the controller exists, restores a hidden landscape
    * organizer and reopens a search saved as open.
    */
   private void onAppStart() {
      AppIndexController controller = this.appIndexController;
      if (controller != null) {
         controller.start();
      }

      this.landscapeOrganizerController.restoreIfHidden();
      if (this.searchOpened) {
         // Reopened with isHome false, and searchOpened is cleared so a later start does not open
         // it again.
         this.searchController.open(false);
         this.searchOpened = false;
      }
   }

   /**
    * Counterpart of the indexing start in onAppStart; onStop calls it when the app is ready.
    */
   private void pauseGeoMonitor() {
      AppIndexController controller = this.appIndexController;
      if (controller != null) {
         controller.stop();
      }
   }

   /**
    * Runs after ready and again on every options change through layoutRefreshListener.
    */
   private void refreshLayout() {
      this.updateBrightness();
      this.updateSystemUi();
   }

   private void showProgress() {
      // The text is localised through LocaleManager each time it is shown.
      this.progressView.setVisibility(View.VISIBLE);
      this.progressView.setText(LocaleManager.getString("Please wait..."));
   }

   /**
    * Only one helper may be pending: a second request throws in debug builds, otherwise it is
    * logged and the old helper is reset before being replaced. The request time is stored, then
    * background location is asked for.
    */
   private void showLocationPermissionWizard() {
      if (locationPermissionHelper != null) {
         IllegalStateException ex = new IllegalStateException("myLocationPermissionWizard is pending");
         if (Debug2.debugEnabled) {
            throw ex;
         }
         ErrorLogger.logException(ex);
         this.locationPermissionHelper.reset();
      }

      long t = DateUtil.now();
      GeneralOptions.wallpaper.setLocationPermissionRequestTime(t);
      this.locationPermissionHelper = new LocationPermissionHelper(this.permissionRequester, 2);
      this.locationPermissionHelper.setMessage(LocaleManager.getString("YoWindow Wallpaper is not able to display your current location."));
      locationPermissionHelper.resultSignal.once(locationWizardDismissListener);
      this.locationPermissionHelper.requestBackgroundLocation();
   }

   /**
    * Starts the new-landscapes guide at once unless another guide is current.
    */
   private void showGuideIfNeeded() {
      if (this.guideController.getCurrentGuide() != null) {
         return;
      }

      TutorialStepController step = new NewLandscapesGuide(this.guideController);
      step.immediate = true;
      this.guideController.startGuide(step);
   }

   /**
    * Main thread only. Fullscreen is cleared when the status bar option is on and either API 19+
    * or immersive is off; otherwise it is set. Example: status bar on, API 18, immersive on gives
    * fullscreen.
    */
   private void applyFullscreenFlags() {
      SystemContext.getInstance().mainThreadDispatcher.checkThread();
      if (GeneralOptions.isShowStatusBar()
         && (Build.VERSION.SDK_INT >= 19 || !GeneralOptions.isImmersiveMode())) {
         this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
         this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      } else {
         this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
   }

   /**
    * Decrements busyCount and tells the stage its native window closed. It throws when the GL
    * thread controller is gone, so it must not be called after the stage is released.
    */
   public void endBusy() {
      if (this.viewController.getGlThreadController() == null) {
         throw new RuntimeException("glThreadController is null");
      }

      --this.busyCount;
      this.viewController.afterNativeWindowClosed();
   }

   /**
    * Before appReady only the count grows; afterAppReady then opens that many native windows in
    * one openNativeWindows call. Example: two beginBusy calls before ready give busyCount 2 and
    * openNativeWindows(2).
    */
   public void beginBusy() {
      ++this.busyCount;
      if (this.appReady) {
         this.viewController.beforeNativeWindowOpen();
      }
   }

   public void showInterstitial() {
      // No interstitial controller means nothing is shown.
      InterstitialController adController = this.viewController.getInterstitialController();
      if (adController != null) {
         adController.requestShow();
      }
   }

   public void runStartupHint() {
      // The listener removes itself on the first close and ends busy, pairing with the beginBusy
      // before show.
      this.hintController.closeEvent.add(new Listener<Void>() {
         @Override
         public void onEvent(Void event) {
            MainFragment.this.hintController.closeEvent.remove(this);
            MainFragment.this.endBusy();
         }
      });
      this.beginBusy();
      this.hintController.show();
   }

   /**
    * Returns early when search is already visible. With no fixed home id the search opens in home
    * mode. Both listeners remove themselves after one call, pairing onSearchOpened's beginBusy
    * with onSearchClosed's endBusy.
    */
   public void openSearch() {
      if (this.searchController.isVisible()) {
         return;
      }

      String homeId = YoHost.getInstance().getModel().getLocationManager().getFixedHomeId();
      final boolean isHome = homeId == null;
      Listener openListener = new Listener<Event>() {
         @Override
         public void onEvent(Event event) {
            MainFragment.this.searchController.shown.remove(this);
            MainFragment.this.onSearchOpened();
         }
      };
      Listener closeListener = new Listener<Event>() {
         @Override
         public void onEvent(Event event) {
            MainFragment.this.searchController.closed.remove(this);
            MainFragment.this.onSearchClosed();
         }
      };
      this.searchController.shown.add(openListener);
      this.searchController.open(isHome);
      // Added after open(), which may first finish a close still fading out and dispatch closed.
      this.searchController.closed.add(closeListener);
   }

   /**
    * Started with request code 19, so the result reaches settingsResultListener, which ends the
    * busy state.
    */
   public void openOptionsActivity() {
      if (debugLogging) {
         DebugLog.logInfo("MainFragment.openOptionsActivity()");
      }

      this.beginBusy();
      Intent intent = new Intent(this.getActivity(), SettingsActivity.class);
      intent.setFlags(intent.getFlags() | 67108864);
      this.activityResultRouter.startActivity(19, this, intent);
   }

   /**
    * Coordinates come from geolocation when the main location is geo, else from locationResult;
    * the lat/long extras are set only when both are numbers.
    */
   public void openRadar() {
      Intent intent;
      this.beginBusy();
      Location location = this.viewController.getModel().getLocation();
      LocationManager locationManager = location.getLocationManager();
      double latitude = Double.NaN;
      double longitude = latitude;
      if (location.isMainGeoLocation()) {
         GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
         latitude = geoLocationInfo.getLatitude();
         longitude = geoLocationInfo.getLongitude();
      }

      // Still NaN means the main location is not geo (or geolocation gave no fix), so the last
      // known main info is used if there is one.
      if (Double.isNaN(latitude) && this.locationResult != null) {
         GeoPosition position = this.locationResult.getEarthPosition();
         latitude = position.getLatitude();
         longitude = position.getLongitude();
      }

      intent = new Intent(this.getActivity(), RadarActivity.class);
      if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
         intent.putExtra("extra_lat", latitude);
         intent.putExtra("extra_long", longitude);
      }

      LocationInfo mainLocationInfo = this.viewController.getModel().getLocation().getMainInfo();
      RemoteConfigController appSettings = YoHost.getInstance().getRemoteConfig();
      // A US location, a European radar country or one of two listed country ids picks its
      // category; everything else stays OTHER. api stays 1 except for US when the remote flag is
      // off. Example: a US location with the flag false sends UNITED_STATES and api 0.
      LocationCategory category = LocationCategory.OTHER;
      String countryId = mainLocationInfo.getCountryId();
      int api = 1;
      if (mainLocationInfo.isUsa()) {
         category = LocationCategory.UNITED_STATES;
         if (!appSettings.getBoolean("foreca_radar_us_enabled")) {
            api = 0;
         }
      } else if (LocationConstants.isForecaEuropeanRadarCountry(countryId)) {
         category = LocationCategory.EU;
      } else if ("1861060".equals(countryId)) {
         category = LocationCategory.JAPAN;
      } else if ("2077456".equals(countryId)) {
         category = LocationCategory.AUSTRALIA;
      }

      intent.putExtra("extra_loc_cat", category.getCode());
      // The stored server URL plus "/radar/" is used only when the beta flag is on and a server
      // URL exists; otherwise the remote config base URL.
      String baseUrl = Debug2.useBetaServer && LocationIdStore.getServerUrl() != null ? LocationIdStore.getServerUrl() + "/radar/" : appSettings.getConfigString("foreca_radar_base_url");
      String networkId = this.decodeString(appSettings.getConfigString("network_id_new"));
      String contentProviderId = this.decodeString(appSettings.getConfigString("content_provider_id_new"));
      intent.putExtra("extra_api", api);
      intent.putExtra("extra_base_url", baseUrl);
      intent.putExtra("extra_network_id", networkId);
      intent.putExtra("extra_content_provider_id", contentProviderId);
      intent.putExtra("extra_resolved_location_id", location.getMainResolvedId());
      intent.setFlags(intent.getFlags() | 67108864);
      // Radar has no registered request code, so a once listener ends the busy state on the finish
      // event.
      this.activityResultRouter.onResult.once(event -> {
         boolean isFinishEvent = (Boolean)event.extras[0];
         if (isFinishEvent) {
            this.endBusy();
         }
      });
      this.activityResultRouter.startActivity(this, intent);
   }

   /**
    * Opens the purchase URL; if no activity can handle it, falls back to the web store page.
    */
   public void openStorePage() {
      String url = HostConfig.getPurchaseUrl();
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(Uri.parse(url));

      try {
         startActivity(intent);
      } catch (ActivityNotFoundException e) {
         Intent webIntent = new Intent("android.intent.action.VIEW");
         webIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
         this.startActivity(webIntent);
      }
   }

   @TargetApi(16)
   public void openWallpaperSettings() {
      chooseLiveWallpaper();
   }

   /**
    * Tries three intents in turn, each only when the previous one has no activity to handle it:
    * the live wallpaper change screen preselecting this package's wallpaper service, the generic
    * chooser, then a vendor action started directly. If all fail an error dialog shows. The busy
    * count is untouched here.
    */
   public void chooseLiveWallpaper() {
      final Activity activity = this.getActivity();
      Intent intent;
      ComponentName component;

      try {
         component = new ComponentName(activity.getPackageName(), "yo.wallpaper.Wallpaper");
         intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
         intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", component);
         this.activityResultRouter.onResult.once(event -> {
         });
         this.activityResultRouter.startActivity(this, intent);
      } catch (ActivityNotFoundException ane1) {
         try {
            intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
            this.activityResultRouter.onResult.once(event -> {
            });
            this.activityResultRouter.startActivity(this, intent);
         } catch (ActivityNotFoundException e) {
            try {
               intent = new Intent();
               intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
               this.startActivity(intent);
            } catch (ActivityNotFoundException e2) {
               AlertDialog.Builder builder = new AlertDialog.Builder(activity);
               builder.setMessage("Live wallpaper error");
               builder.setTitle(":(");
               AlertDialog dialog = builder.create();
               dialog.show();
            }
         }
      }
   }

   /**
    * Each result reloads the location model when it carries data, and only the finish event ends
    * the busy state.
    */
   public void openWeatherSettings() {
      Intent intent;
      this.beginBusy();
      intent = new Intent(this.getActivity(), WeatherSettingsActivity.class);

      activityResultRouter.onResult.once(event -> {
         Intent data = event.intent;
         this.applyLocationChanges(data);
         boolean isFinishEvent = (Boolean)event.extras[0];
         if (isFinishEvent) {
            this.endBusy();
         }
      });
      this.activityResultRouter.startActivity(this, intent);
   }

   public void refreshSettings() {
      this.shareController.hideDialog();
   }

   /**
    * Main thread only. Web builds use fixed visibility 6; otherwise fullscreen follows the
    * immersive option.
    */
   public void updateSystemUi() {
      SystemContext.getInstance().mainThreadDispatcher.checkThread();
      if (DebugLog.isWebBuild) {
         this.rootLayout.setSystemUiVisibility(6);
         return;
      }

      this.setFullscreen(GeneralOptions.isImmersiveMode());
   }

   /**
    * Sets the stage sound volume: the stored volume while active, and 0 while enabled is true,
    * which onPause sets, so sound is muted in the background.
    */
   public void updateBrightness() {
      float minimum = SoundOptions.getVolume();
      if (this.enabled) {
         minimum = 0.0F;
      }

      this.viewController.getSoundManager().setVolume(minimum);
   }

   /**
    * Marks the fragment resumed and runs a menu action that deferResult parked while it was not
    * resumed, then resets the slot to -1.
    */
   @Override
   public void refresh() {
      if (debugLogging) {
         DebugLog.logInfo("MainFragment.onPostResume()");
      }

      this.resumed = true;
      if (this.pendingResultCode != -1) {
         this.handleMenuAction(this.pendingResultCode);
         this.pendingResultCode = -1;
      }
   }

   /**
    * Runs on the ui-ready signal. A preload error shows the incompatible dialog and leaves
    * appReady false; a second successful call throws. Otherwise it creates ready-only helpers and
    * replays what was parked while loading: start state, pause or resume state, the pending
    * intent, the pending activity result, the organizer result and the pending alarm.
    */
   public void afterAppReady() {
      DebugLog.logDebugFormatIfEnabled("MainFragment", "afterAppReady",
         new Object[0]);
      if (!this.disposed) {
         AppController starter = this.viewController;
         if (starter.error != null) {
            String errorTitle = "" + this.viewController.error.getDetails();
            ErrorLogger.logParameter("preloadError", errorTitle);
            ErrorLogger.logException(
               new RuntimeException("App.error reported"));
            PlayStoreHelper.showIncompatibleDialog(this.getActivity(),
               "app.preload " + this.viewController.error.getMessage());
         } else if (this.appReady) {
            throw new IllegalStateException("App already started");
         } else {
            this.appReady = true;
            // beginBusy only counted windows before ready, so they are opened now in one call.
            int pendingBusy = busyCount;
            if (pendingBusy != 0) {
               starter.openNativeWindows(pendingBusy);
            }

            this.launchStatsReporter.reportLaunchStats();
            this.applyFullscreenFlags();
            AlarmInitReceiver.initAlarms(getActivity());
            this.locationResult = this.viewController.getModel().getLocation()
               .getMainInfo();
            // Launch count is incremented and stored before being logged, so the first launch logs
            // 1.
            long count = GeneralOptions.getLaunchCount() + 1L;
            GeneralOptions.setLaunchCount(count);
            Analytics.logEvent("launch_count", "" + count);
            YoHost.getInstance().analytics.logEvent("main_activity_launch");
            this.initSearchController();
            this.overflowMenuController.startWeatherTracking();
            this.fpsOverlay = new FpsOverlay(this);
            this.fpsOverlay.attach();
            this.splashTimer.start();
            this.exitAdController.start();
            this.viewController.getStageViewController().surfaceView.touchEvents.add(frameTimerListener);
            if (DeviceUtils.isEmulator()) {
               this.viewController.getStageViewController().surfaceView.setOnKeyListener(emptyKeyListener);
            }

            if (HostConfig.isFree()) {
               this.subscriptionController = new SubscriptionController(this);
               this.subscriptionController.start();
            }

            // If onStart already ran, its ready-only work was skipped and runs here.
            if (this.started) {
               this.onAppStart();
            }

            // enabled true means the fragment is paused: the stage is paused unless a native
            // window is open. Otherwise billing and the pending input are applied as onResume
            // would.
            if (this.enabled) {
               if (this.busyCount == 0) {
                  this.onAppPause();
               }
            } else {
               this.handleBillingAndPending();
            }

            this.refreshLayout();
            Options.getRead().onChange.add(layoutRefreshListener);
            Intent intent = this.pendingIntent;
            boolean intentConsumed;
            if (intent != null) {
               intentConsumed = this.handleAfterAppReadyIntent(intent);
               this.pendingIntent = null;
            } else {
               intentConsumed = false;
            }

            GoogleGeoLocationMonitor geoLocationMonitor = (GoogleGeoLocationMonitor)YoHost.getInstance().getModel()
               .getLocationManager().getGeoLocationMonitor();
            // The first guide starts only when the parked intent was not acted on.
            if (!intentConsumed) {
               this.guideController.startFirstGuide();
            }

            ActivityResultData pendingResult = this.myAppReadyActivityResult;
            if (pendingResult != null) {
               this.handleActivityResult(pendingResult.getRequestCode(), this.myAppReadyActivityResult.getResultCode(),
                  this.myAppReadyActivityResult.getIntent(), false);
            }

            this.landscapeOrganizerController.applyPendingResult();
            this.billingHelper.start();
            if (Debug2.debugEnabled) {
               Task2 task = FilePurgeManager.getInstance().getTaskGroup();
               task.onStartSignal.add(this.fileTaskStartListener);
               task.onFinishSignal.add(this.fileTaskFinishListener);
            }

            // Model listeners are registered on the GL thread; listenersAttached records whether
            // that happened.
            this.viewController.getGlThreadController().queueEvent(() -> {
               this.registerAppListeners();
            });

            AlarmInstance alarm = this.pendingAlarm;
            if (alarm != null) {
               this.alarmController.handleAlarmInstance(alarm);
               this.pendingAlarm = null;
            }
         }
      }
   }

   public AppUpdateController getAppUpdateController() {
      return this.appUpdateController;
   }

   public FiveStarDialog getFiveStarDialog() {
      return this.fiveStarDialog;
   }

   public GuideHost getGuideController() {
      return this.guideController;
   }

   /**
    * Before ready the result is parked and replayed by afterAppReady with disableMenu false; a
    * result arriving when ready passes true.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (debugLogging) {
         DebugLog.logInfo("MainFragment.onActivityResult(), requestCode=" + requestCode);
      }

      if (this.appReady) {
         this.handleActivityResult(requestCode, resultCode, data, true);
      } else {
         if (this.myAppReadyActivityResult != null) {
            DebugLog.logSevere("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten");
         }

         this.myAppReadyActivityResult = new ActivityResultData(requestCode, resultCode, data);
      }
   }

   /**
    * enabled starts as the activity's paused state; bootstrap runs here, before onCreateView.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (!skipLifecycle) {
         this.savedState = savedInstanceState;
         this.firstLaunch = savedInstanceState == null;
         this.enabled = ((MainActivity)this.getActivity()).isPaused();
         if (!this.firstLaunch) {
            this.searchOpened = savedInstanceState.getBoolean("search_opened", false);
         }

         this.appBootstrap = new AppBootstrap();
         this.appBootstrap.init(this.getActivity());
      }
   }

   /**
    * Early returns on a startup error, a failed native library load or a missing resource leave
    * viewController null, so later lifecycle methods do only base work. Otherwise it builds the
    * helpers, handles the launch intent on a fresh start, creates and preloads the stage
    * controller, and sets the back stack root from the input's location.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      if (debugLogging) {
         DebugLog.logInfo("MainFragment.onCreate(), action=" + this.getActivity().getIntent().getAction());
      }

      Intent intent = this.getActivity().getIntent();
      long t1 = System.currentTimeMillis();
      this.view = inflater.inflate(R.layout.mobile_root_fragment, container, false);
      if (skipLifecycle) {
         return this.view;
      } else {
         DisplayInfo.isDesktop = false;
         this.getActivity().getWindow().setBackgroundDrawable(null);
         if (YoHost.getInstance().startupError != null) {
            this.showStartupError(YoHost.getInstance().startupError);
            return this.view;
         } else if (SystemContext.libraryLoadFailed) {
            PlayStoreHelper.showIncompatibleDialog(this.getActivity(), "rslib");
            ErrorLogger.logException(new RuntimeException("Rslib load error reported"));
            return this.view;
         } else if (SystemContext.missingResourceName != null) {
            PlayStoreHelper.showIncompatibleDialog(this.getActivity(), SystemContext.missingResourceName);
            ErrorLogger.logException(new RuntimeException("Resource NOT found dialog shown"));
            return this.view;
         } else {
            ++this.createCount;
            if (this.createCount > 1) {
               DebugLog.logSevere("MainFragment.onCreate() called more than 1 time, count=" + this.createCount);
            }

            this.progressView = this.view.findViewById(R.id.progress_view);
            this.guideController = new GuideHost(this);
            this.hintController = new HelpController(this);
            // For one store type the notification, app indexing and app update controllers are not
            // created, so those fields can be null.
            if (StoreSettings.store != HostConfig.StoreType.HUAWEI) {
               this.notificationHandler = new NotificationController(this);
            }

            overflowMenuController = new OverflowMenuController(this);
            this.shareController = new ShareController(this);
            this.fiveStarDialog = new FiveStarDialog(this);
            if (StoreSettings.store != HostConfig.StoreType.HUAWEI) {
               this.appIndexController = new AppIndexController(this);
            }

            this.alarmController = new MainAlarmController(this);
            this.launchStatsReporter = new LaunchStatsReporter(this);
            this.exitAdController = new ExitAdController(this);
            this.reportSender = new ReportSender(this);
            this.billingHelper = new StartupHelper(this);
            this.permissionRequester = new PermissionUiController(this);
            this.activityResultRouter = new ActivityResultController();
            // Request codes 19, 21 and 22 are tied here to settings, location properties and photo
            // editor results; the matching startActivity calls use the same codes.
            this.activityResultRouter.register(19, this.settingsResultListener);
            this.activityResultRouter.register(21, this.locationResultListener);
            this.activityResultRouter.register(22, this.valdeRoResultListener);
            if (StoreSettings.store != HostConfig.StoreType.HUAWEI && !Debug2.debugEnabled) {
               this.appUpdateController = new AppUpdateController(this);
            }

            this.landscapeOrganizerController = new LandscapeOrganizerController(this);
            if (savedInstanceState != null) {
               this.landscapeOrganizerController.restoreLandscapeOrganizer();
            }

            rootLayout = view
               .findViewById(R.id.main_content);
            // Only a fresh start processes the launch intent; appReady is still false here, so it
            // is parked in pendingIntent unless an early check stops it.
            if (firstLaunch) {
               this.handleIntent2(intent);
            }

            YoActivityInput input = new YoActivityInput();

            // A parse error only shows a toast; the input object is still handed to the stage
            // controller.
            try {
               input.parseIntent(intent);
            } catch (YoActivityInputException e) {
               Toast.makeText(this.getActivity(),
                  LocaleManager.getString("Landscape load error"),
                  0).show();
            }

            this.viewController = new RewardedVideoCallbacks(this);
            this.viewController.startupOptions = input;
            this.viewController.firstFrameSignal.add(this.hideSplashListener);
            this.viewController.waitScreenHiddenSignal.add(this.brightnessListener);
            this.viewController.uiReadySignal.add(this.appReadyListener);
            this.viewController.destroySignal.add(this.emptyListener);
            // Signals are wired before onCreated and preload so the first-frame and ui-ready
            // events cannot be missed.
            this.viewController.onCreated();
            this.viewController.preload(this.rootLayout);
            ((MainActivity)this.viewController.getFragment()
               .getActivity()).configurationBus.add(this.viewRefreshListener);
            this.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.splashTimer = new Timer(5000L, 1);
            this.splashTimer.getTickSignal().add(this.systemUiListener);
            this.backStackController = new BackStackController(this.viewController, this);
            String locationId = input.locationId;
            // A location named by the launch input becomes the back stack root.
            if (locationId != null) {
               this.backStackController.changeRootLocation(locationId);
            }

            long t2 = System.currentTimeMillis();
            if (debugLogging) {
               DebugLog.logInfo("MainFragment.onCreateView(), ms=" + (t2 - t1));
            }

            return this.view;
         }
      }
   }

   @Override
   public void onDestroy() {
      // Alarm mode is left whatever state the fragment is in.
      if (this.getMainActivity().isAlarmMode()) {
         this.getMainActivity().exitAlarmMode();
      }

      if (!skipLifecycle && this.viewController != null) {
         // disposed marks the fragment as gone. Queued GL and main-thread callbacks check it and
         // return early.
         this.disposed = true;
         if (debugLogging) {
            DebugLog.logInfo("MainFragment.onDestroy()");
         }

         super.onDestroy();
      } else {
         super.onDestroy();
      }
   }

   /**
    * Each helper is disposed or released and its field nulled, so later callbacks find nothing.
    * disposed is set first so GL and main-thread callbacks queued earlier return early.
    */
   @Override
   public void onDestroyView() {
      if (!skipLifecycle && this.viewController != null) {
         this.disposed = true;
         if (debugLogging) {
            DebugLog.logInfo("MainFragment.onDestroyView()");
         }

         this.viewController.firstFrameSignal.remove(this.hideSplashListener);
         this.viewController.waitScreenHiddenSignal.remove(this.brightnessListener);
         this.viewController.destroySignal.remove(this.emptyListener);
         this.viewController.uiReadySignal.remove(this.appReadyListener);
         this.rootLayout = null;
         GeneralOptions.setAppDestroyTimestamp(DateUtil.now());
         if (this.hintController != null) {
            this.hintController.detach();
         }

         if (this.notificationHandler != null) {
            this.notificationHandler.release();
            this.notificationHandler = null;
         }

         if (this.guideController != null) {
            this.guideController.stopGuide();
            this.guideController = null;
         }

         if (this.widgetPicker != null) {
            this.widgetPicker.release();
            this.widgetPicker = null;
         }

         // splashTimer's tick listener goes before the timer is dropped, so a late tick cannot
         // call updateSystemUi.
         this.splashTimer.getTickSignal().remove(this.systemUiListener);
         this.splashTimer = null;
         this.overflowMenuController.dispose();
         this.overflowMenuController = null;
         this.shareController.destroy();
         this.shareController = null;
         this.fiveStarDialog.dispose();
         this.fiveStarDialog = null;
         if (this.appIndexController != null) {
            this.appIndexController.release();
            this.appIndexController = null;
         }

         this.alarmController.dispose();
         this.alarmController = null;
         this.permissionRequester.dispose();
         this.permissionRequester = null;
         this.activityResultRouter.dispose();
         this.activityResultRouter = null;
         this.reportSender = null;
         this.billingHelper = null;
         this.launchStatsReporter.reset();
         this.launchStatsReporter = null;
         if (this.fpsOverlay != null) {
            this.fpsOverlay.dispose();
            this.fpsOverlay = null;
         }

         this.exitAdController.dispose();
         this.exitAdController = null;
         if (this.subscriptionController != null) {
            this.subscriptionController.dispose();
            this.subscriptionController = null;
         }

         if (this.appUpdateController != null) {
            this.appUpdateController.dispose();
            this.appUpdateController = null;
         }

         if (this.landscapeSelectTask != null) {
            if (this.landscapeSelectTask.isRunning()) {
               this.landscapeSelectTask.cancel();
            }

            this.landscapeSelectTask = null;
         }

         // The surface view loses the touch and key listeners that afterAppReady set and is
         // removed from the layout.
         StageViewController csvc = this.viewController.getStageViewController();
         if (csvc != null) {
            StageSurfaceView surfaceView = csvc.surfaceView;
            if (surfaceView != null) {
               RelativeLayout layout = this.view
                  .findViewById(R.id.main_content);
               surfaceView.touchEvents.remove(this.frameTimerListener);
               surfaceView.setOnKeyListener(null);
               layout.removeView(surfaceView);
            }
         }

         // The search controller and the options listener exist only after appReady.
         if (this.appReady) {
            YoHost.getInstance().getModel().getLocationManager();
            this.releaseSearchController();
            Options.getRead().onChange.remove(this.layoutRefreshListener);
         }

         if (Debug2.debugEnabled) {
            Task2 task = FilePurgeManager.getInstance().getTaskGroup();
            task.onStartSignal.remove(this.fileTaskStartListener);
            task.onFinishSignal.remove(this.fileTaskFinishListener);
         }

         ((MainActivity)this.viewController.getFragment()
            .getActivity()).configurationBus.remove(this.viewRefreshListener);
         // Undone only when registerAppListeners actually ran; the GL thread controller is marked
         // disposed before the location listeners are removed.
         if (this.listenersAttached) {
            this.viewController.getGlThreadController().markDisposed(true);
            Location location = this.viewController.getModel().getLocation();
            this.locationResult = location.getMainInfo();
            location.onChange.remove(this.locationDeltaListener);
            csvc.sceneView.getHeaderController().getLocationController().getSearchSignal().remove(this.searchStateListener);
         }

         // viewController is disposed after all its signals and views are detached.
         this.viewController.dispose();
         this.viewController = null;
         this.view = null;
         this.backStackController.dispose();
         this.landscapeOrganizerController.onDestroyView();
         this.landscapeOrganizerController = null;
         super.onDestroyView();
      } else {
         super.onDestroyView();
      }
   }

   /**
    * enabled becomes true, which mutes sound through updateBrightness. Before ready only the
    * controller pauses. After ready the stage is paused and suspended only when no native window
    * is open, and the HTTP cache is flushed.
    */
   @Override
   public void onPause() {
      super.onPause();
      if (!skipLifecycle && this.viewController != null) {
         if (debugLogging) {
            DebugLog.logInfo("MainFragment.onPause()");
         }

         this.enabled = true;
         this.resumed = false;
         this.viewController.onPause();
         if (!this.appReady) {
            return;
         }

         this.alarmController.onPause();
         this.updateBrightness();
         if (this.busyCount == 0) {
            this.onAppPause();
         }

         this.flushHttpCache();
      }
   }

   /**
    * Only results for requests the requester has pending are forwarded.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (this.permissionRequester.isPending(requestCode)) {
         this.permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
   }

   /**
    * enabled becomes false. Before ready only the controller resumes; billing and pending input
    * wait for afterAppReady.
    */
   @Override
   public void onResume() {
      if (!MainFragment.skipLifecycle && this.viewController != null) {
         if (debugLogging) {
            DebugLog.logInfo("MainFragment.onResume()");
         }

         super.onResume();
         this.enabled = false;
         this.viewController.onResume();
         if (this.appReady) {
            this.updateBrightness();
            this.updateSystemUi();
            this.handleBillingAndPending();
         }

         if (this.wallpaperPending) {
            this.wallpaperPending = false;
            // The share controller is still set here because onResume runs before onDestroyView.
            this.getSettingsHelper().hideDialog();
         }

         if (this.searchController != null && this.searchController.isVisible()) {
            this.searchController.onActivityResume();
         }
      } else {
         super.onResume();
      }
   }

   /**
    * Saves whether search is open, and its own state only when open; onCreate reads the flag back
    * and onAppStart reopens the search.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      DebugLog.logDebug("MainFragment", "onSaveInstanceState");
      super.onSaveInstanceState(outState);
      if (!skipLifecycle) {
         if (this.searchController != null) {
            boolean open = this.searchController.isVisible();
            outState.putBoolean("search_opened", open);
            if (open) {
               this.searchController.onSaveInstanceState(outState);
            }
         }
      }
   }

   /**
    * The alarm listener is added even under skipLifecycle or without a controller; backgroundMode
    * is false while started and true after onStop.
    */
   @Override
   public void onStart() {
      AlarmHelper ah = YoHost.getInstance().getAlarmHelper();
      ah.onAlarmStarted.add(this.alarmListener);
      ah.backgroundMode = false;
      if (!skipLifecycle && this.viewController != null) {
         long t1 = System.currentTimeMillis();
         super.onStart();
         this.started = true;
         if (debugLogging) {
            DebugLog.logInfo("MainFragment.onStart()");
         }

         this.viewController.onStart();
         if (this.appReady) {
            this.onAppStart();
         }

         long t2 = System.currentTimeMillis();
         if (debugLogging) {
            DebugLog.logInfo("MainFragment.onStart(), ms=" + (t2 - t1));
         }
      } else {
         super.onStart();
      }
   }

   /**
    * Drops any alarm parked while not ready, since the listener that filled it is removed too.
    */
   @Override
   public void onStop() {
      AlarmHelper ah = YoHost.getInstance().getAlarmHelper();
      ah.backgroundMode = true;
      ah.onAlarmStarted.remove(this.alarmListener);
      this.pendingAlarm = null;
      if (!skipLifecycle && this.viewController != null) {
         if (debugLogging) {
            DebugLog.logInfo("MainFragment.onStop()");
         }

         this.started = false;
         if (this.appReady) {
            this.pauseGeoMonitor();
         }

         this.viewController.onStop();
         this.alarmController.onStop();
         super.onStop();
      } else {
         super.onStop();
      }
   }

   public LandscapeOrganizerController getLandscapeOrganizerController() {
      return this.landscapeOrganizerController;
   }

   /**
    * Main thread only; null until afterAppReady or a location delta sets it.
    */
   public LocationInfo getLocationResult() {
      SystemContext.getInstance().mainThreadDispatcher.checkThread();
      return this.locationResult;
   }

   public long getLastActivityTime() {
      return this.lastActivityTime;
   }

   public MainActivity getMainActivity() {
      return (MainActivity)this.getActivity();
   }

   public LocationModelHolder getAppModel() {
      return this.getViewController().getModel();
   }

   public OverflowMenuController getOverflowMenuController() {
      return this.overflowMenuController;
   }

   public PermissionUiController getPermissionRequester() {
      return this.permissionRequester;
   }

   public ShareController getSettingsHelper() {
      return this.shareController;
   }

   public ReportSender getReportSender() {
      return this.reportSender;
   }

   public StartupHelper getBillingHelper() {
      return this.billingHelper;
   }

   public boolean isAppReady() {
      return this.appReady;
   }

   /**
    * Checks in order: a forced update (stops here), the other edition installed (warning, stops),
    * a shared image (opens the photo editor, stops), an alarm trigger (enters alarm mode). Then
    * the intent is handled now or parked until ready.
    */
   private void handleIntent2(Intent intent) {
      if (debugLogging) {
         DebugLog.logInfo("MainFragment.handleIntent() " + intent);
      }
      FragmentActivity activity = this.getActivity();
      if (activity == null) {
         return;
      }

      String action = intent.getAction();
      intent.getData();
      // With an update controller on API 21+, an immediate update session runs and the dialog
      // shows only when the callback result is non-null; otherwise the dialog shows at once.
      if (YoHost.getInstance().getRemoteConfig().isForceUpdate()) {
         if (Build.VERSION.SDK_INT >= 21) {
            AppUpdateController controller = this.appUpdateController;
            if (controller != null) {
               controller.startUpdateSession(AppUpdateType.IMMEDIATE, result -> {
                  if (result == null) {
                     return;
                  }
                  AppUpdateController.showUpdateDialog(this);
               });
               return;
            }
         }

         AppUpdateController.showUpdateDialog(this);
         return;
      }

      // Skipped under Debug2.skipChecks. The unlimited edition with "yo.app.free" installed, or
      // the free edition with "yo.app" installed, shows the warning.
      if (!Debug2.skipChecks && (HostConfig.edition == HostConfig.Edition.UNLIMITED &&
         DeviceUtils.isPackageInstalled(activity, "yo.app.free")
            || HostConfig.edition == HostConfig.Edition.FREE &&
         DeviceUtils.isPackageInstalled(activity, "yo.app"))) {
         PlayStoreHelper.showDuplicateAppWarning(activity);
         return;
      }

      if ("android.intent.action.SEND".equals(action) && FileUtil
         .isImageMimeType(intent.getType())) {
         this.openValdeRo((Uri)intent.getParcelableExtra("android.intent.extra.STREAM"));
         return;
      }

      if (intent != null && "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction())
         && !this.getMainActivity().isAlarmMode()) {
         this.getMainActivity().enterAlarmMode();
      }

      if (this.appReady) {
         this.handleAfterAppReadyIntent(intent);
      } else {
         this.pendingIntent = intent;
      }
   }

   /**
    * The caller has checked data is non-null. Always returns true, so a view intent counts as
    * acted on and the first guide is skipped. Image MIME types and image URIs go to handleFileUri;
    * content URIs are probed first and show an error toast when unreadable or neither landscape
    * nor image.
    */
   private boolean handleViewIntent(Intent intent) {
      String mime = intent.getType();
      Uri data = intent.getData();
      final FragmentActivity activity = this.getActivity();
      DebugLog.logDebugFormat("MainFragment", "handleViewIntent: %s", data);
      if (!FileUtil.isImageMimeType(mime) && !FileUtil.isImageUri(data)) {
         FileInfo info = null;
         if (data.getScheme() != null && data.getScheme()
            .startsWith("content")) {
            info = FileInfo.read(activity, data);
            if (info == null) {
               Toast.makeText(activity, LocaleManager.getString("Landscape load error"), 0).show();
               return true;
            }

            if (!info.isLandscape && !info.isImage) {
               Toast.makeText(activity, LocaleManager.getString("Landscape load error"), 0).show();
               return true;
            }
         }

         if (info != null) {
            boolean isImage = info.isImage;
            if (isImage && isImage) {
               this.handleFileUri(data);
               return true;
            }
         }

         final String uriString = data.toString();
         // Landscape URLs are selected as a preview on the GL thread; any other URI is imported as
         // a landscape file.
         if (LandscapeServer.isLandscapeUrl(uriString)) {
            this.viewController.getGlThreadController().queueEvent(() -> {
               if (this.isDisposed()) {
                  return;
               }

               YoStage stage = viewController.getStageViewController().sceneView.getYostage();
               if (this.landscapeSelectTask != null && this.landscapeSelectTask.isRunning()) {
                  this.landscapeSelectTask.cancel();
               }

               this.landscapeSelectTask = new YoStageLandscapeSelectTask(stage, uriString);
               this.landscapeSelectTask.preview = true;
               this.viewController.getMainController().getTaskQueue().add(this.landscapeSelectTask, true);
            });
            return true;
         }

         this.importLandscape(data);
         return true;
      }

      this.handleFileUri(data);
      return true;
   }

   @Override
   public void setActive(boolean hasFocus) {
      if (debugLogging) {
         DebugLog.logInfo("onWindowFocusChanged(), hasFocus=" + hasFocus);
      }
   }

   /**
    * Handlers in turn may consume the press: alarm, search, a landscape card, the landscape
    * organizer, the stage, then the back stack. When none does, the exit ad dialog may take it;
    * false lets the activity close. Web and test builds instead close their debug or test screen
    * on the GL thread.
    */
   @Override
   public boolean onBackPressed() {
      if (debugLogging) {
         DebugLog.logInfo("MainFragment.onBackPressed()");
      }
      if (skipLifecycle) {
         return false;
      }

      if (!appReady) {
         return false;
      }
      if (DebugLog.isWebBuild) {
         this.viewController.getGlThreadController().queueEvent(() -> {
            viewController.getDebugScreen().close();
         });
         return true;
      } else if (DebugLog.isTestBuild) {
         this.viewController.getGlThreadController().queueEvent(() -> {
            viewController.getTestScreen().close();
         });
         return true;
      } else {
         if (this.alarmController.onBackPressed()) {
            return true;
         }

         if (searchController.onBackPressed()) {
            return true;
         }

         FragmentManager fm = this.getChildFragmentManager();
         Fragment fragment = fm.findFragmentById(R.id.landscape_organizer_container);
         if (fragment != null && fragment instanceof LandscapeCardFragment) {
            fm.popBackStack();
            return true;
         }

         if (this.landscapeOrganizerController.handleBackPressed()) {
            return true;
         }

         if (this.viewController.getMainController().onBackPressed()) {
            return true;
         }

         if (this.backStackController.goBack()) {
            return true;
         }

         int ori = this.viewController.getContext().getResources().getConfiguration().orientation;
         long minLaunchCount = YoHost.getInstance().getRemoteConfig().getLong(
            "exit_ad_minimal_launch_count");
         SubscriptionStatus purchaseManager = YoHost.getInstance().getModel().getSubscriptionStatus();
         // Exit dialog only with subscription status loaded and no subscription, not the excluded
         // store type, exit confirmation on, portrait (orientation 1) or no dpi scaling, and
         // enough launches or debug. Example: remote minimum 3 with launch count 2 returns false.
         if (purchaseManager.isLoaded()
            && !purchaseManager.hasSubscription()
            && StoreSettings.store != HostConfig.StoreType.HUAWEI
            && GeneralOptions.isShowExitConfirmation()
            && (ori == 1 || !DisplayInfo.dpiScalingEnabled)
            && (GeneralOptions.getLaunchCount() >= minLaunchCount || Debug2.debugEnabled)) {
            this.exitAdController.openDialog();
            return true;
         } else {
            return false;
         }
      }
   }

   public ActivityResultController getActivityResultRouter() {
      return this.activityResultRouter;
   }

   public RewardedVideoCallbacks getViewController() {
      return this.viewController;
   }

   public AppController getApp() {
      return this.viewController;
   }

   /**
    * Returns true when the intent was acted on, which suppresses the first guide in afterAppReady.
    * The link is reported first, then the action picks the handler; a notification-origin main
    * intent counts as handled even without a notification handler. Other intents return false.
    */
   private boolean handleAfterAppReadyIntent(Intent intent) {
      DebugLog.logDebugFormat("MainFragment", "afterAppReadyHandleIntent: %s", intent);
      String action = intent.getAction();
      intent.getData();
      this.launchStatsReporter.reportExternalLink(intent);
      if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
         this.showGuideIfNeeded();
         return true;
      }

      if ("android.intent.action.MAIN".equalsIgnoreCase(action)
         && CoreUtils.areEqual(intent.getStringExtra("origin"), "firebase-notification")) {
         if (this.notificationHandler != null) {
            this.notificationHandler.handleNotification(intent);
         }

         return true;
      }

      if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED"
         .equalsIgnoreCase(action)) {
         this.alarmController.handleAlarmIntent(intent);
         return true;
      }

      if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION".equals(action)) {
         this.requestWallpaperPermission();
         return true;
      }

      if ("android.intent.action.VIEW".equals(action) && intent.getData() != null) {
         return this.handleViewIntent(intent);
      }

      return false;
   }

   /**
    * Null data skips everything; otherwise locations are reloaded, system UI reapplied and an
    * interstitial shown.
    */
   private void applyLocationChanges(Intent data) {
      if (data != null) {
         LocationManager man = YoHost.getInstance().getModel()
            .getLocationManager();
         man.invalidate();
         man.apply();
         this.updateSystemUi();
         this.showInterstitial();
      }
   }

   /**
    * subscriptionController is created only in afterAppReady, so a call before ready is only
    * logged.
    */
   public void openSubscriptionActivity(int source) {
      if (!this.appReady) {
         DebugLog.logSevere("openSubscriptionActivity() was not called");
      } else {
         this.subscriptionController.open(source);
      }
   }

   /**
    * A new intent replaces the activity's intent and is parsed into pendingInput, which
    * handleBillingAndPending applies on the next resume or at ready; then it goes through
    * handleIntent2.
    */
   @Override
   public void handleIntent(Intent intent) {
      if (!MainFragment.skipLifecycle) {
         long t1 = System.currentTimeMillis();
         if (MainFragment.debugLogging) {
            DebugLog.logInfo("MainFragment.onNewIntent(), action=" +
               (intent != null ? intent.getAction() : null));
         }

         if (this.getActivity() != null) {
            this.getActivity().setIntent(intent);
         }

         YoActivityInput activityInput = new YoActivityInput();

         try {
            activityInput.parseIntent(intent);
         } catch (YoActivityInputException e) {
            Toast.makeText(this.getActivity(),
               LocaleManager.getString("Landscape load error"),
               0).show();
         }

         this.pendingInput = activityInput;
         this.handleIntent2(intent);
         long t2 = System.currentTimeMillis();
         if (debugLogging) {
            DebugLog.logInfo("MainFragment.onCreateView(), ms=" + (t2 - t1));
         }
      }
   }

   /**
    * The ThreadedTask runs on the GL thread controller and builds the import task there. On finish
    * an error is logged, a cancel or a disposed fragment does nothing, otherwise the imported
    * local file is selected as a preview, cancelling a running selection.
    */
   private Task2 createLandscapeImportTask(Uri inputUri) {
      return new ThreadedTask(this.viewController.getGlThreadController(), () -> {
         LandscapeImportTask importTask = new LandscapeImportTask(inputUri);
         importTask.onFinishSignal.add(event -> {
            if (importTask.getError() != null) {
               DebugLog.logSevere("landscape import error");
            } else if (importTask.isCancelled()) {
            } else if (this.isDisposed()) {
            } else {
               Uri localFileUri = importTask.getResultUri();
               YoStage stage = this.viewController.getStageViewController()
                  .sceneView.getYostage();
               if (this.landscapeSelectTask != null &&
                  this.landscapeSelectTask.isRunning()) {
                  this.landscapeSelectTask.cancel();
               }

               this.landscapeSelectTask = new YoStageLandscapeSelectTask(
                  stage, localFileUri.toString());
               this.landscapeSelectTask.preview = true;
               this.viewController.getMainController().getTaskQueue().add(this.landscapeSelectTask, true);
            }
         });
         return importTask;
      });
   }

   /**
    * The supplier is evaluated inside the queued event, so the task is built on the GL thread;
    * applySync goes to the task queue unchanged.
    */
   private void scheduleTask(java.util.function.Supplier<Task2> task, boolean applySync) {
      this.viewController.getGlThreadController().queueEvent(() -> {
         this.viewController.getMainController().getTaskQueue().add(task.get(), applySync);
      });
   }

   /**
    * Reads the chosen location from the search result. For the initial home search it logs whether
    * one was found and gives the found location a fixed landscape id. A found location becomes the
    * fixed home, selected as "#home" with geolocation off.
    */
   public void applyHomeIntent(Intent intent) {
      String locationId = null;
      boolean isInitial = false;
      if (intent != null) {
         locationId = intent.getStringExtra("extraLocationId");
         isInitial = intent.getBooleanExtra("initialHomeSearch", false);
      }

      if (isInitial) {
         Map<String, String> params = new HashMap<>();
         params.put("found", Boolean.toString(locationId != null));
         Analytics.logEvent("initial_home_search", params);
         if (locationId != null) {
            LocationInfoCollection.geti().get(locationId).setLandscapeId("com.yowindow.village");
         }
      }

      if (locationId != null) {
         LocationManager man = YoHost.getInstance().getModel().getLocationManager();
         man.selectLocation("#home", true);
         man.setFixedHomeId(locationId);
         man.setGeoLocationEnabled(false);
         man.apply();
      }

      this.updateSystemUi();
   }

   /**
    * Under scoped storage with an unavailable editor the storage wizard runs first and only OK
    * continues. If landscapes must move to permitted storage, progress shows during the move and
    * the import is scheduled afterwards unless the fragment was disposed meanwhile.
    */
   private void importLandscape(Uri inputUri) {
      LandscapeEditor editor = YoHost.getInstance().getModel().getLandscapeEditor();
      if (DebugLog.isScopedStorage && !editor.isAvailable()) {
         StoragePermissionWizard wizard = new StoragePermissionWizard(this, this.activityResultRouter);
         wizard.resultEvent.once(result -> {
            if (result != StoragePermissionWizard.Result.OK) {
               return;
            }

            if (MoveLandscapesToPermittedStorageTask.isMoveNeeded(this.getActivity())) {
               showProgress();
               Task2 task = new MoveLandscapesToPermittedStorageTask();
               task.onFinishSignal.once(event -> {
                  hideProgress();
                  if (this.disposed) {
                     return;
                  }

                  scheduleTask(() -> this.createLandscapeImportTask(inputUri), true);
               });
               task.start();
               return;
            }

            this.scheduleTask(() -> this.createLandscapeImportTask(inputUri), true);
         });
         wizard.start(StoragePermissionWizard.Mode.SAVE_LANDSCAPE);
         return;
      }

      this.scheduleTask(() -> this.createLandscapeImportTask(inputUri), true);
   }

   /**
    * Opens the photo editor with request code 22, passing saved editor options when present and
    * param_remove_source false; valdeRoResultListener ends the busy state.
    */
   private void openValdeRo(Uri inputUri) {
      this.beginBusy();
      Bundle prefs = new ValdeRoOptions().getValdeRoBundle();
      Intent intent = new Intent(this.getActivity(), ValdeRoActivity.class);
      intent.setAction("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
      intent.setData(inputUri);
      if (prefs != null) {
         intent.putExtra("extra_params", prefs);
      }

      intent.putExtra("param_remove_source", false);
      this.activityResultRouter.startActivity(22, this, intent);
   }

   /**
    * Busy is begun for every request, but only action 9 starts the properties screen, with request
    * code 21 and the request extras copied into the intent.
    */
   private void openLocationProperties(ActionRequest request) {
      if (debugLogging) {
         DebugLog.logInfo("openActivity()");
      }

      this.beginBusy();
      if (request.action == 9) {
         Intent intent = new Intent(this.getActivity(), LocationPropertiesActivity.class);
         intent.setFlags(intent.getFlags() | 67108864);
         Bundle bundle = new Bundle();
         bundle.putAll(request.extras);
         intent.putExtras(bundle);
         this.activityResultRouter.startActivity(21, this, intent);
      }
   }

   /**
    * Menu item ids: 9 checks for an update, 10 is rate, 1 is subscription, 5 sends a bug
    * report, 8 opens the landscape organizer and 7 opens wallpaper settings. Anything else
    * shows an interstitial.
    */
   private void handleMenuAction(int menuItemId) {
      if (menuItemId == 9) {
         // A flexible update session runs on API 21+ when the controller exists, and its callback
         // opens the store page; otherwise the update dialog shows.
         if (Build.VERSION.SDK_INT >= 21) {
            if (this.appUpdateController != null) {
               this.appUpdateController.startUpdateSession(AppUpdateType.FLEXIBLE, result -> this.openStorePage());
               return;
            }
         }

         AppUpdateController.showUpdateDialog(this);
         return;
      }

      if (menuItemId == 10) {
         Map<String, String> params = new HashMap<>();
         params.put("name", "settings");
         Analytics.logEvent(AnalyticsKeys.ACTION_KEY, params);
         GeneralOptions.markRateClicked();
         // With the remote flag off the store page opens directly; with it on the in-app rating
         // dialog shows.
         if (!YoHost.getInstance().getRemoteConfig().getBoolean("five_star_trick")) {
            this.openStorePage();
            return;
         }

         getFiveStarDialog().show();
      } else if (menuItemId == 1) {
         this.openSubscriptionPage(0);
      } else if (menuItemId == 5) {
         this.reportSender.sendBugReport();
      } else if (menuItemId == 8) {
         this.landscapeOrganizerController.openLandscapeOrganizer(null, null);
      } else if (menuItemId == 7) {
         this.openWallpaperSettings();
      } else {
         this.showInterstitial();
      }
   }

   /**
    * File URIs without read permission ask for storage permission and open the editor only when
    * the first grant result is 0 (granted); other URIs open at once.
    */
   private void handleFileUri(final Uri inUri) {
      if (inUri.getScheme() != null && inUri.getScheme().startsWith("file")
         && !SystemServices.hasReadUriPermission(this.getActivity(), inUri)) {
         this.requestStoragePermission(new PermissionCallback() {
            @Override
            public void onResult(int[] grantResults) {
               if (grantResults[0] != 0) {
                  return;
               }

               MainFragment.this.openValdeRo(inUri);
            }
         });
         return;
      }

      this.openValdeRo(inUri);
   }

   /**
    * Ignores a null intent or any result code other than -1. Saves returned editor options, and
    * when the landscape was updated closes the organizer and previews the returned data string on
    * the GL thread.
    */
   private void handleValdeRoResult(int resultCode, Intent intent) {
      if (intent == null) {
         return;
      }

      if (resultCode != -1) {
         return;
      }

      GeneralOptions.markPhotoLandscapeMade();
      Analytics.logEvent("photo_landscape_made", "true");
      if (intent.hasExtra("extra_params")) {
         Bundle bundleExtra = intent.getBundleExtra("extra_params");
         new ValdeRoOptions().loadValdeRoItems(bundleExtra);
      }

      String dataString = intent.getDataString();
      if (intent.getBooleanExtra("param_landscape_updated", false)) {
         this.landscapeOrganizerController.removeLandscapeOrganizer();
         this.viewController.getGlThreadController().queueEvent(() -> {
            if (this.isDisposed()) {
               return;
            }

            YoStage stage = this.viewController.getStageViewController().sceneView.getYostage();
            if (this.landscapeSelectTask != null && this.landscapeSelectTask.isRunning()) {
               this.landscapeSelectTask.cancel();
            }

            this.landscapeSelectTask = new YoStageLandscapeSelectTask(stage, dataString);
            this.landscapeSelectTask.preview = true;
            this.viewController.getMainController().getTaskQueue().add(this.landscapeSelectTask, true);
         });
      }
   }

   /**
    * Input that is not valid Base64 gives null, and openRadar puts that null into the intent
    * extras.
    */
   private String decodeString(String encoded) {
      try {
         byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
         xorBytes(bytes);
         return new String(bytes);
      } catch (IllegalArgumentException e) {
         return null;
      }
   }

   /**
    * Base flags are 1028 without the status bar, else 0; fullscreen ORs in 0x404 and 0xa02.
    * Example: with fullscreen both cases give 0xE06 (3590), since 1028 is 0x404; without it they
    * give 1028 or 0.
    */
   @TargetApi(19)
   private void applySystemUiVisibility(boolean fullscreen) {
      int visibility;
      if (!GeneralOptions.isShowStatusBar()) {
         visibility = 1028;
      } else {
         visibility = 0;
      }

      int flags = fullscreen ? visibility | 0x404 | 0xa02 : visibility;
      this.rootLayout.setSystemUiVisibility(flags);
   }

   /**
    * API 19+ sets view visibility flags on rootLayout; older versions toggle the window fullscreen
    * flag.
    */
   private void setFullscreen(boolean fullscreen) {
      if (Build.VERSION.SDK_INT >= 19) {
         this.applySystemUiVisibility(fullscreen);
      } else if (fullscreen) {
         this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
      } else {
         this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
         this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      }
   }

   /**
    * Skipped when the GL thread controller is gone. The router handles registered codes; an
    * unhandled 18 goes to the app update controller when it exists.
    */
   private void handleActivityResult(int requestCode, int resultCode, Intent intent, boolean disableMenu) {
      if (debugLogging) {
         DebugLog.logInfo(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
      }

      if (this.viewController.getGlThreadController() == null) {
         DebugLog.logSevere("glThreadController is null, skipped");
      } else {
         ActivityResultController router = this.activityResultRouter;
         if (router == null || !router.handleResult(requestCode, resultCode, intent,
            disableMenu)) {
            if (requestCode == 18) {
               AppUpdateController controller = this.appUpdateController;
               if (controller != null) {
                  controller.onUpdateComplete(resultCode);
               }
            }
         }
      }
   }

   /**
    * Passes request code 2 to the permission requester; onRequestPermissionsResult routes the
    * answer back.
    */
   @TargetApi(23)
   public void requestPermissions(String[] permissions, PermissionCallback callback) {
      this.permissionRequester.request(2, permissions, callback);
   }

   /**
    * The parameter holds the settings result code, used as a menu item id. It runs now when
    * resumed, else is parked for refresh(); only the latest parked one is kept.
    */
   private void deferResult(int requestCode, Intent intent) {
      if (!this.resumed) {
         this.pendingResultCode = requestCode;
      } else {
         this.handleMenuAction(requestCode);
      }
   }

   public void openSubscriptionPage(int i) {
      openSubscriptionActivity(i);
   }

   /**
    * OK finishes the activity, since the app cannot start past this error.
    */
   private void showStartupError(Exception e) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setMessage(e.getMessage() + "\nProbably your Android software was modified");
      builder.setTitle("YoWindow cannot be launched");
      builder.setPositiveButton("OK", (dialog, which) -> this.getActivity().finish());
      builder.create().show();
   }

   private void xorBytes(byte[] c) {
      StringBuffer sb = new StringBuffer();
      int clen = c.length;
      for (int i = 0; i < clen; ++i) {
         sb.append((byte)(c[i] ^ "PLACEHOLDER_XOR_KEY_000000".charAt(i % 26)));
      }
   }

   /**
    * Returns null after reporting the failure when no location server URL is configured, so
    * callers must check. Otherwise the intent carries the query, server URL, language code and the
    * recents flag.
    */
   public static Intent createLocationSearchIntent(Context context,
                                                   String q, boolean showRecents) {
      Intent intent = new Intent(context, LocationSearchActivity.class);
      intent.setFlags(intent.getFlags() | 67108864);
      intent.setAction("android.intent.action.SEARCH");
      intent.putExtra("query", q);
      String locationServerUrl = ServerConfig.requireInstance().getLocationServerUrl();
      if (locationServerUrl == null) {
         DebugLog.failWithStack("locationServerUrl is null, skipped");
         return null;
      } else {
         intent.putExtra("extraServerUrl", locationServerUrl);
         intent.putExtra("extraLanguage",
            LocaleManager.getLanguageCode(LocaleManager.getLocale()));
         intent.putExtra("extra_show_recents", showRecents);
         return intent;
      }
   }

   /**
    * Asks for external storage write access with request code 3.
    */
   @TargetApi(23)
   public void requestStoragePermission(PermissionCallback callback) {
      this.permissionRequester.request(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, callback);
   }

   /**
    * Shows an interstitial first. An empty id outside home mode only reapplies the manager when
    * ensureInstalled. Otherwise "#home" is picked for a home request, or when the id equals the
    * fixed home and geolocation is off; an unknown non-home id throws. Example: fixed home X,
    * geolocation off, requestedId X selects "#home".
    */
   public void applyLocationSelection(String requestedId, boolean isMyHome, boolean ensureInstalled) {
      this.showInterstitial();
      LocationManager man = YoHost.getInstance().getModel().getLocationManager();
      boolean isDiffers = false;
      if (TextUtils.isEmpty(requestedId) && !isMyHome) {
         if (ensureInstalled) {
            man.apply();
         }

      } else {
         String fixedHomeId = man.getFixedHomeId();
         String selectionId = isMyHome ? "#home" : requestedId;
         if (selectionId.equals(fixedHomeId) && !man.isGeoLocationEnabled()) {
            selectionId = "#home";
         }

         isDiffers = selectionId != null && !"#home".equals(selectionId) && LocationInfoCollection.geti().get(selectionId) == null;
         if (isDiffers) {
            throw new RuntimeException("LocationInfo not found, selectedId=" + selectionId);
         }
         if (selectionId == null) {
            selectionId = man.getSelectedId();
         }

         // In home-mode search a chosen id becomes the fixed home, and its resolved city gets a
         // fixed landscape id.
         if (this.searchController.isHomeMode() && requestedId != null) {
            String resolvedId = man.resolveCityId(selectionId);
            LocationInfo resolvedInfo = LocationInfoCollection.geti().get(resolvedId);
            resolvedInfo.setLandscapeId("com.yowindow.village");
            resolvedInfo.apply();
            man.setFixedHomeId(requestedId);
         }
         if (!TextUtils.isEmpty(selectionId)) {
            man.selectLocation(selectionId, "#home".equals(selectionId));
         } else {
            String recentId = man.getRecentLocation();
            if (recentId != null) {
               man.selectLocation(recentId);
            } else {
               DebugLog.logSevere("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
            }
         }

         // The manager applies the selection before the stage applies the landscape for it.
         man.apply();
         this.viewController.applyLandscapeSelection(true);
      }
   }

   /**
    * Listener type for ActivityResultController results; the listeners here read extras[0] as the
    * finish flag.
    */
   public interface ResultListener extends Listener<ActivityResultController.Result> {}

   /**
    * Holds one early activity result until afterAppReady replays it.
    */
   public class ActivityResultData {
      private int requestCode;
      private int resultCode;
      private Intent intent;

      public ActivityResultData(int requestCode, int resultCode, Intent intent) {
         this.requestCode = requestCode;
         this.resultCode = resultCode;
         this.intent = intent;
      }

      public Intent getIntent() {
         return intent;
      }

      public int getRequestCode() {
         return requestCode;
      }

      public int getResultCode() {
         return resultCode;
      }
   }

   public ExitAdController getAdController() {
      return this.exitAdController;
   }

   /**
    * True once the fragment's view is gone; queued callbacks check it before touching the screen.
    */
   public boolean isDisposed() {
      return this.disposed;
   }

   /**
    * Also true once the fragment is detached and getActivity() returns null.
    */
   public boolean isInvalid() {
      return this.disposed || this.getActivity() == null;
   }

   public ShareController getShareController() {
      return this.shareController;
   }

   /**
    * Same as requestStoragePermission.
    */
   public void requestPermission(PermissionCallback callback) {
      this.requestStoragePermission(callback);
   }

   /**
    * The location search; it exists once the app is ready.
    */
   public LocationSearchPresenter getSearchController() {
      return this.searchController;
   }
}
