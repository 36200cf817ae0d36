/*
 * Fragment that hosts the GL landscape stage on TV. onCreateView inflates the layout, builds a
 * TvFragmentBridge controller and starts preloading into the main content frame, or shows an
 * incompatibility dialog once the host is ready. Controller events drive the next steps: preload
 * done sets the sound volume, landscape loaded makes the surface focusable and schedules initial
 * focus, and screen ready hides the splash and hooks up key and back handling. Key events are
 * handled on the controller's thread, and UI work is posted back to the main thread. Posted work
 * checks isDestroyRequested so it does nothing after onDestroy.
 */
package yo.tv;

import android.annotation.TargetApi;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.AppBootstrap;
import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.jsonload.JsonUtil;
import app.render.ThreadStage;
import app.util.DeviceUtils;

import app.main.AppController;
import app.main.PermissionCallback;
import app.main.PermissionUiController;
import app.stage.screen.DescriptionBanner;
import app.stage.screen.StageScreen;
import app.ui.StageViewController;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.gl.control.FocusManager;
import rs.lib.gl.control.SwipeController;
import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.s.host.EventHolder;
import rs.lib.time.Moment;
import rs.lib.util.CoreUtils;

import yo.activity.BackStackController;
import yo.activity.MainActivity;
import yo.activity.YoActivityInput;
import yo.activity.YoActivityInputException;
import yo.app.R;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.options.GeneralOptions;
import yo.host.options.SoundOptions;
import yo.host.ratedialog.PlayStoreHelper;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.tv.landscapes.TvLandscapeOrganizerActivity;
import yo.tv.tablet.AppTabletScreenController;

public class TvFragment extends Fragment {
    private TvFragmentBridge controller;
    /**
     * Listeners are kept as fields so onDestroy can remove the same instances it added.
     */
    private Listener screenReadyListener = event -> onScreenReady();
    private Listener preloadDoneListener = event -> onPreloadDone();
    private Listener landscapeLoadedListener = event -> initGlView();
    private EventHolder screenSubscription;
    /**
     * Back from the stage UI scrolls the root fragment to the selected location, posted to the
     * main thread where fragment views must be touched.
     */
    private Listener backListener = event -> SystemContext.getInstance().mainThreadDispatcher.post(() -> {
        getRootFragment().scrollToSelectedLocation();
        return null;
    });
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // A copy of the event is posted, so the handler does not depend on the original object
            // after onKey returns. The time is captured now, so the stage sees when the key
            // arrived rather than when the post runs.
            final KeyEvent key = new KeyEvent(event);
            final long time = System.currentTimeMillis();
            controller.getThreadController().post(() -> {
                onKeyEvent(key, time);
                return null;
            });
            // Left and back are reported as consumed, so the framework neither moves focus nor
            // leaves the screen on its own, and onKeyEvent decides what they do. Other keys still
            // get default handling.
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK) return true;
            return false;
        }
    };
    private View splashView;
    private PermissionUiController permissionRequester;
    private BackStackController landscapeController;
    /**
     * Set when initial focus is requested on the controller's thread; until then onKeyEvent
     * ignores every key.
     */
    private boolean isStartedInGlThread = false;
    private boolean isDestroyRequested;
    /**
     * Lets onResume restart the controller only after a pause, and makes updateParallax mute the
     * sound while true.
     */
    private boolean isPaused;

    /**
     * Throws if the scene view is not built yet, so callers must wait for preload. The result is
     * true when the swipe rests at cell 1 or moves with negative velocity. For example, cell 1
     * with velocity 0 gives true, cell 0 with velocity 0 gives false, and any negative velocity
     * gives true whatever the cell.
     */
    private boolean isSwipeAtStart() {
        StageViewController stageController = controller.getViewController();
        StageScreen screen = stageController.sceneView;
        if (screen == null) {
            throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it, myIsStartedInGlThread=" + isStartedInGlThread + ", myIsDestroyRequested=" + isDestroyRequested);
        }
        SwipeController swipeController = screen.getHud().getSwipeController();
        int cellIndex = swipeController.getCurrentCell();
        float velocity = swipeController.getVelocity();
        return ((cellIndex == 1) && (velocity == 0)) || (velocity < 0);
    }

    private void initScreen() {
        if (isDestroyRequested) return;
        StageViewController stageController = controller.getViewController();
        AppTabletScreenController screen = (AppTabletScreenController) stageController.sceneView;
        // The scene UI's event holder is expected to be a FocusManager, and starting it turns on
        // focus handling on the stage.
        FocusManager hud = (FocusManager) stageController.getSceneRoot().getUi().getEventHolder();
        hud.start();
        SystemContext.getInstance().mainThreadDispatcher.post(() -> null);
    }

    /**
     * Parses the intent data string as JSON and reads geoname_id. The literal "error", unparsable
     * JSON and a missing id all return without a change.
     */
    private void handleGeoIntent(Intent intent) {
        String data = intent.getDataString();
        if (CoreUtils.areEqual(data, "error")) {
            return;
        }
        JSONObject json;
        String geonameId = null;
        try {
            json = new JSONObject(data);
            geonameId = JsonUtil.getString(json, "geoname_id");
        } catch (JSONException e) {
            DebugLog.logThrowable(e);
        }
        if (geonameId == null) return;
        String finalGeonameId = geonameId;
        controller.getThreadController().post(() -> {
            // Runs on the controller's thread and skips when the current location info already
            // equals the requested id, so the shown location is not reselected.
            if (isDestroyRequested) return null;
            Object info = controller.getModel().getLocation().getInfo();
            if (CoreUtils.areEqual(info, finalGeonameId)) return null;
            controller.selectLocationAtomic(finalGeonameId, false);
            return null;
        });
    }

    private void onPreloadDone() {
        updateParallax();
    }

    private void onScreenReady() {
        // The key listener is attached only now, so keys reach onKeyEvent only once the screen
        // exists. The back subscription is made on the controller's thread, and onDestroy removes
        // it from the same holder.
        splashView.setVisibility(View.GONE);
        controller.getViewController().surfaceView.setOnKeyListener(keyListener);
        controller.getThreadController().post(() -> {
            screenSubscription = controller.getViewController().getSceneRoot().getUi().getEventHolder();
            screenSubscription.getOnBack().add(backListener);
            return null;
        });
        initScreen();
    }

    private void requestInitialFocus() {
        if (isDestroyRequested) return;
        // Runs on the controller's thread and enables key handling before any return, so keys work
        // even for role 2, which skips focus setup. A stub location focuses the status banner,
        // made interactive first; otherwise the first forecast item gets focus.
        isStartedInGlThread = true;
        if (controller.getRole() == 2) {
            return;
        }
        StageScreen screen = (AppTabletScreenController) controller.getViewController().sceneView;
        YoHost.getInstance().getModel().getSubscriptionStatus().updateActive();
        if (controller.getModel().getLocation().isStubLocation()) {
            DescriptionBanner bannerController = screen.getStatusController();
            bannerController.setInteractive(true);
            bannerController.setFocused(true);
        } else {
            screen.getForecastPanelController().getFirstItem().setFocused(true);
        }
    }

    private void handleBack() {
        Moment moment = controller.getModel().getMomentModel().moment;
        // When the moment is live, or in a web build, back leaves through the activity's own back
        // handling on the main thread. Otherwise back only returns the time to live, so a second
        // back is needed to leave.
        if (DebugLog.isWebBuild || moment.isLive()) {
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                if (isDestroyRequested) {
                    return null;
                }
                getActivity().onBackPressed();
                return null;
            });
            return;
        }
        moment.goLive();
    }

    public void initGlView() {
        if (isDestroyRequested) return;
        GLSurfaceView stage = controller.getViewController().surfaceView;
        // Focusable in touch mode as well, so the surface can hold key focus in either mode.
        stage.setFocusable(true);
        stage.setFocusableInTouchMode(true);

        // In the unlimited edition outside debug builds, a duplicate-app warning is shown when the
        // checked package is installed, and initial focus is then not requested.
        if (HostConfig.edition == HostConfig.Edition.UNLIMITED && !Debug2.isDebug && DeviceUtils.isPackageInstalled(getActivity(), "yo.app.free")) {
            PlayStoreHelper.showDuplicateAppWarning(getActivity());
        } else {
            controller.getThreadController().post(() -> {
                requestInitialFocus();
                return null;
            });
        }

        boolean schedule = Debug2.isDebug;
    }

    public AppController getController() {
        return controller;
    }

    public BackStackController getLandscapeController() {
        return landscapeController;
    }

    public TvRootFragment getRootFragment() {
        getActivity().getFragmentManager();
        // The parent fragment must be a TvRootFragment.
        return (TvRootFragment) getParentFragment();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request code 2 is the landscape organizer started by openLandscapeOrganizer or
        // selectLandscape. The selection is applied, the landscape is reloaded when the load state
        // is not 0, and result code 11 also opens the store.
        Runnable r = () -> {
            switch (requestCode) {
            case 2:
                applyLandscapeSelection(intent);
                if (controller.getLoadState() != 0) {
                    reloadLandscape();
                }
                if (resultCode == 11) {
                    PlayStoreHelper.openStore(getActivity());
                }
                break;
            default:
            }

        };
        // Before the controller is initialized, the work waits for the next landscape load, since
        // applying the selection needs the model.
        if (controller.isInitialized()) {
            r.run();
        } else {
            controller.onLandscapeLoaded.addOnce(e -> r.run());
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DisplayInfo.isDesktop = true;

        FragmentActivity activity = getActivity();
        // The engine services the stage needs, set up as the main screen does.
        new AppBootstrap().init(activity);
        permissionRequester = new PermissionUiController(this);
        // Under TvActivity isPaused stays false. Under MainActivity it copies the activity's
        // state, so a fragment created while paused restarts the controller on its first onResume.
        if (activity instanceof TvActivity) {
            return;
        }
        if (activity instanceof MainActivity) {
            isPaused = ((MainActivity) activity).isPaused();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Intent intent = activity.getIntent();

        View fragmentView = inflater.inflate(R.layout.tv_fragment, container, false);

        // The stage is built only when the native library loaded and versionName is still null;
        // any other case falls through to the incompatibility dialog, chosen by whether the
        // library load failed.
        if (!SystemContext.libraryLoadFailed && SystemContext.versionName == null) {
            splashView = fragmentView.findViewById(R.id.splash_view);
            FrameLayout content = (FrameLayout) fragmentView.findViewById(R.id.main_content);
            YoActivityInput input = new YoActivityInput();
            // A bad intent shows a toast, but startup continues with whatever input was parsed.
            try {
                input.parseIntent(intent);
            } catch (YoActivityInputException e) {
                Toast.makeText(getActivity(), LocaleManager.getString("Landscape load error"), Toast.LENGTH_SHORT).show();
            }

            controller = new TvFragmentBridge(this);
            controller.startupOptions = input;
            controller.setRole(3);
            // Listeners are added before onCreated and preload, so events raised during preloading
            // reach them.
            controller.onScreenReady.add(screenReadyListener);
            controller.onPreloadDone.add(preloadDoneListener);
            controller.onLandscapeLoaded.add(landscapeLoadedListener);
            controller.onCreated();
            controller.preload(content);
            // The back stack controller works on the bridge and the root fragment; a location id
            // from the intent becomes its root location.
            landscapeController = new BackStackController(controller, getRootFragment());
            String landscapeId = input.locationId;
            if (landscapeId != null) {
                landscapeController.changeRootLocation(landscapeId);
            }
            return fragmentView;
        }

        YoHost.getInstance().runWhenReady(() -> {
            if (SystemContext.libraryLoadFailed) {
                PlayStoreHelper.showIncompatibleDialog(getActivity(), "tv-rslib");
                ErrorLogger.report(new RuntimeException("TV, Rslib load error reported"));
            } else {
                PlayStoreHelper.showIncompatibleDialog(getActivity(), "tv-res");
                ErrorLogger.report(new RuntimeException("TV, Resource NOT found dialog shown"));
            }
        });
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so work already posted to either thread sees it and returns.
        isDestroyRequested = true;
        // The controller is null when the incompatibility path ran, so nothing else was set up.
        if (controller == null) return;
        permissionRequester.release();
        permissionRequester = null;
        controller.onScreenReady.remove(screenReadyListener);
        controller.onPreloadDone.remove(preloadDoneListener);
        controller.onLandscapeLoaded.remove(landscapeLoadedListener);
        StageViewController stageController = controller.getViewController();
        if (stageController == null) return;
        GLSurfaceView stage = stageController.surfaceView;
        if (stage != null) {
            stage.setOnKeyListener(null);
        }
        if (screenSubscription != null) {
            screenSubscription.getOnBack().remove(backListener);
            screenSubscription = null;
        }
        // The back stack controller is disposed before the controller it works on.
        landscapeController.dispose();
        controller.dispose();
        controller = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.logInfo("TvActivity.onPause()");
        if (isDestroyRequested) return;
        AppController controller = this.controller;
        if (controller == null) return;
        isPaused = true;
        controller.onPause();
        // While preloading, the volume is applied later by onPreloadDone.
        if (this.controller.isPreloading()) return;
        updateParallax();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionRequester.handleResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.logInfo("TvActivity.onResume()");
        if (isDestroyRequested) return;
        AppController controller = this.controller;
        if (controller == null) return;
        // Only a resume that follows a pause seen by this fragment restarts the controller.
        if (!isPaused) return;
        isPaused = false;

        controller.onResume();
        if (controller.isPreloading()) return;
        updateParallax();
    }

    @Override
    public void onStart() {
        super.onStart();
        AppController controller = this.controller;
        if (controller == null) return;
        controller.onStart();
        DebugLog.logInfo("TvActivity.onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        AppController controller = this.controller;
        if (controller == null) return;
        controller.onStop();
        DebugLog.logInfo("TvActivity.onStop()");
    }

    public void reloadLandscape() {
        controller.reloadLandscape();
    }

    public boolean isLandscapeLoaded() {
        if (landscapeController.goBack()) return true;
        return false;
    }

    public void stopLoading() {
        controller.stopLoading();
    }

    public void openLandscapeOrganizer() {
        // Opens the organizer in selection mode with request code 2, which onActivityResult
        // handles, after stopping the current load.
        Intent intent = new Intent();
        intent.putExtra("openEnabled", false);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        FragmentActivity context = getActivity();
        intent.setClass(context, LandscapeOrganizerActivity.class);
        stopLoading();
        startActivityForResult(intent, 2);
    }

    public void updateParallax() {
        // Sets the volume to a fifth of the user setting, or 0 while paused; for example, 0.5
        // gives 0.1.
        float volume = SoundOptions.getVolume() * 0.2f;
        if (isPaused) volume = 0;
        controller.getSoundManager().setVolume(volume);
    }

    public void handleIntent(Intent intent) {
        // Only ACTION_VIEW intents are handled, compared case-insensitively, as geo location
        // selection.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
            handleGeoIntent(intent);
        }
    }

    /**
     * Runs on the controller's thread. Keys are dropped until the scene exists and initial focus
     * has run. While isSwipeAtStart holds, key down of back calls handleBack, left scrolls to the
     * selected location, and any other key moves the swipe to cell 0; key up is swallowed.
     */
    private void onKeyEvent(KeyEvent e, long timestamp) {
        int keyCode = e.getKeyCode();
        Stage stage = controller.getViewController().getSceneRoot();
        if (stage == null) return;
        if (!isStartedInGlThread) return;
        if (isSwipeAtStart()) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    handleBack();
                    return;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                        getRootFragment().scrollToSelectedLocation();
                        return null;
                    });
                    return;
                }
                StageViewController stageController = controller.getViewController();
                StageScreen screen = stageController.sceneView;
                SwipeController swipeController = screen.getHud().getSwipeController();
                int cellIndex = 0;
                swipeController.goToCell(cellIndex);
            }
            return;
        }
        // Otherwise the stage gets the key first. Unhandled key down of back goes to handleBack,
        // and the select-type keys move the swipe to cell 1.
        ThreadStage threadStage = (ThreadStage) stage;
        if (threadStage.dispatchKeyEvent(e, timestamp)) return;
        if (e.getAction() != KeyEvent.ACTION_DOWN) return;
        switch (keyCode) {
        default:
            break;
        case KeyEvent.KEYCODE_BACK:
            handleBack();
            break;
        case KeyEvent.KEYCODE_DPAD_CENTER:
        case KeyEvent.KEYCODE_BUTTON_A:
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_BUTTON_THUMBR:
            StageViewController stageController = controller.getViewController();
            StageScreen screen = stageController.sceneView;
            SwipeController swipeController = screen.getHud().getSwipeController();
            int cellIndex = 1;
            swipeController.goToCell(cellIndex);
        }
    }

    /**
     * Stores the chosen landscape for the current location and then selects it on the controller's
     * thread. A null intent or a missing id changes nothing.
     */
    void applyLandscapeSelection(Intent data) {
        if (data == null) return;
        String id = data.getStringExtra("selectedLandscapeId");
        if (id == null) return;

        GeneralOptions.markLandscapeSelected();

        // Ids starting with this prefix are also marked as seen.
        if (id.indexOf("com.yowindow.") == 0) {
            GeneralOptions.markSeen(id);
        }

        Location location = getController().getModel().getLocation();
        LocationManager lm = location.getLocationManager();
        String locationId = lm.resolveCityId(location.getMainId());
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        // The main geo location keeps its landscape on the geo location info, and any other
        // location keeps it on its city's LocationInfo; the manager is then invalidated and
        // applied.
        if (location.isMainGeoLocation()) {
            lm.getGeoLocationInfo().setLandscape(id);
        } else {
            info.setLandscapeId(id);
        }
        info.apply();
        lm.invalidate();
        lm.apply();
        final String landscapeId = id;
        controller.getThreadController().post(() -> {
            // Skips if the controller started disposing before the post ran.
            if (controller.isDisposing()) return null;
            controller.selectLandscapeTask(landscapeId, false);
            return null;
        });
    }

    public void selectLandscape(String landscapeCode) {
        Intent intent = new Intent();
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", landscapeCode);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);

        // Beta builds open the TV organizer with this code preselected; other builds open the
        // generic organizer, which gets no preselected id.
        if (Debug2.isBeta) {
            intent.setClass(getActivity(), TvLandscapeOrganizerActivity.class);
            stopLoading();
            startActivityForResult(intent, 2);
        } else {
            openLandscapeOrganizer();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermissions(String[] permissions, PermissionCallback listener) {
        // All permission requests use request code 2, and results come back through
        // onRequestPermissionsResult to permissionRequester.
        permissionRequester.requestWithCallback(2, permissions, listener);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestStoragePermission(PermissionCallback listener) {
        String[] permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
        requestPermissions(permissions, listener);
    }
}
