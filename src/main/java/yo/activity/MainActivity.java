/*
 * Hosts the main screen and turns away a second launch while an earlier instance is still alive.
 * onPreCreate makes that check through the static ourIsDestroyed flag, and onPreDestroy resets the
 * flag only for the instance that was accepted. createRootFragment picks the first fragment: the
 * TV root, location onboarding or MainFragment, and onboarding is replaced by MainFragment when it
 * finishes. Lifecycle, configuration and key events are passed on through public signals, and the
 * current AppFragment receives intents, refresh and focus changes. An alarm intent puts the window
 * into a wake-and-show-over-lock mode backed by a shared wake lock.
 */
package yo.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import java.util.Map;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.events.Signal;
import rs.lib.mp.event.Event;
import app.main.PermissionUiController;
import app.render.RsKeyEvent;
import app.ui.base.BaseActivity;
import app.util.DeviceUtils;
import app.util.SystemServices;

import rs.lib.mp.Analytics;
import rs.lib.core.Debug2;
import rs.lib.core.ErrorLogger;
import rs.lib.util.CoreUtils;

import yo.activity.location.LocationOnboardingController;
import yo.alarm.lib.FullWakeLockHolder;
import yo.app.R;
import yo.host.YoHost;
import yo.host.options.GeneralOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.LocationManager;
import yo.tv.TvRootFragment;

public class MainActivity extends BaseActivity {


    /**
     * Dispatched from onConfigurationChanged with the new configuration wrapped in a
     * ConfigurationChangeEvent. pauseBus and resumeBus below dispatch null.
     */
    public Signal<Event> configurationBus = new Signal<>();
    public Signal pauseBus = new Signal();
    public Signal resumeBus = new Signal();
    public Signal<RsKeyEvent> keyBus = new Signal<>();
    /**
     * Starts true so the first onResume counts as a change and dispatches resumeBus.
     */
    private boolean paused = true;

    /**
     * Single holder instance shared by every activity instance. It is acquired in
     * handleBackPressInternal and released by releaseAlarmWakeLock or onPreDestroy.
     */
    private FullWakeLockHolder wakeLock = FullWakeLockHolder.INSTANCE;

    public MainActivity() {
        super(YoHost.getInstance().loadRequester, R.id.dock);
    }

    /**
     * Process-wide flag, true while no accepted instance is alive. It is cleared in onPreCreate
     * when an instance is accepted and set again in that instance's onPreDestroy.
     */
    private static boolean ourIsDestroyed = true;

    /**
     * Incremented in setUpContent and decremented in onPreDestroy. onPreDestroy treats zero as the
     * last instance going away.
     */
    private static int ourInstanceCounter;

    static {
        // Lets AppCompat load vector drawables from resources on platform versions without native
        // vector support.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


    private PermissionUiController permissionHelper = new PermissionUiController(this);
    /**
     * Set in onPreDestroy; from then on getHomeFragment returns null.
     */
    private boolean isDestroyed;
    /**
     * True for an instance turned away in onPreCreate. It stops that instance's onPreDestroy from
     * resetting ourIsDestroyed, which belongs to the accepted instance.
     */
    private boolean finishedEarly;
    /**
     * Non-null only while location onboarding runs; dismissOnboarding releases and clears it.
     */
    private LocationOnboardingController onboarding;


    private Fragment createRootFragment() {
        if (DisplayInfo.isTelevision) {
            return new TvRootFragment();
        }
        RemoteConfigController rc = YoHost.getInstance().getAppSettings();
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        // Onboarding needs all of these: never seen before, fine location not granted (or a
        // platform before runtime permissions), location services on, remote config allowing it,
        // and no fixed home set.
        boolean isLocationOnboardingNeeded = !GeneralOptions.getPrefBoolean("pref_location_onboarding_seen", false)
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !SystemServices.hasPermission(this, "android.permission.ACCESS_FINE_LOCATION"))
                && DeviceUtils.isLocationEnabled(this)
                && rc.getConfigBoolean("location_onboarding")
                && locationManager.getFixedHomeId() == null;
        // Separate analytics event, independent of the decision above. It counts
        // runtime-permission launches without a fixed home once remote config has downloaded.
        if (!locationManager.isFixedHomeDefined() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && RemoteConfigController.hasLastDownload()) {
            Analytics.trackEvent("onboarding_perms_rcd", (Map) null);
        }

        if (isLocationOnboardingNeeded) {
            LocationOnboardingController locationOnbaording = new LocationOnboardingController(this);
            CoreUtils.assertNotNull(locationOnbaording.getFinished(), "Already started");
            // When onboarding finishes, MainFragment replaces the onboarding fragment and the
            // controller is released.
            locationOnbaording.getFinishedSignal().add((e) -> {
                showRootFragment();
                dismissOnboarding();
            });
            Fragment result = locationOnbaording.createOnboardingFragment();
            this.onboarding = locationOnbaording;
            // Marked as seen before start, so later launches skip onboarding even if this run is
            // cut short.
            GeneralOptions.setPrefBoolean("pref_location_onboarding_seen", true);
            locationOnbaording.start();
            return result;
        } else {
            return new MainFragment();
        }
    }

    private void dismissOnboarding() {
        if (onboarding != null) {
            onboarding.release();
            onboarding = null;
        }
    }

    /**
     * Casts the current fragment to AppFragment, so callers check its type first.
     */
    private AppFragment getHomeFragment() {
        if (isDestroyed) {
            return null;
        }
        return (AppFragment) getCurrentFragment();
    }

    private void showRootFragment() {
        setFragment(new MainFragment());
    }

    public boolean isPaused() {
        return this.paused;
    }

    /**
     * Clears each window flag that handleBackPressInternal adds, then releases the wake lock.
     */
    public void releaseAlarmWakeLock()
    {
        DebugLog.logInfo(this + ".releaseAlarmWakeLock()");
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        this.wakeLock.release();
    }

    @Override
    protected void onPreCreate(Bundle savedInstanceState) {
        if (DisplayInfo.isTelevision) {
            setTheme(R.style.YoTvTheme);
        }
        boolean isTaskRoot = isTaskRoot();
        // Worked cases: with ourIsDestroyed false an instance is already alive, so this one
        // finishes early. With it true, a launch that is task root, or that lacks
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT, is accepted. A non-root, brought-to-front launch is
        // turned away.
        boolean isBroughtToFront = (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0;
        // An earlier instance is still alive, or this one was only brought to front
        boolean isFinishingEarly = !(ourIsDestroyed && (isTaskRoot || !isBroughtToFront));
        String requestInfo = String.format("isTaskRoot=%b,isBroughtToFront=%b,ourIsDestroyed=%b", isTaskRoot, isBroughtToFront, ourIsDestroyed);
        if (BaseActivity.logEnabled) DebugLog.logInfo("MainActivity.doBeforeCreate()" + " " + requestInfo);

        boolean isAlarmAction = "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(getIntent().getAction());
        if (isFinishingEarly) {
            finishedEarly = true;
            // An alarm intent keeps a turned-away instance open instead of finishing it, but the
            // instance still counts as finished early.
            if (!isAlarmAction) {
                finish();
            }
            return;
        }

        // Claims the single-instance slot until this instance's onPreDestroy.
        ourIsDestroyed = false;
        if (isAlarmAction) {
            // An accepted alarm launch goes straight into alarm mode: screen on, shown over the
            // lock screen, wake lock held.
            handleBackPressInternal();
        }
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        setContentView(R.layout.main_activity);
        DebugLog.logDebugFormatIfEnabled("MainActivity", "doCreate: ourInstanceCounter=" + ourInstanceCounter);
        ourInstanceCounter++;
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        Fragment result = createRootFragment();
        DebugLog.logDebugFormat("MainActivity", "doCreateFragment: %s", result);
        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.logInfo("MainActivity.onActivityResult(), requestCode=" + requestCode);
    }


    @Override
    public void onBackPressed() {
        // Back goes first to running onboarding and then to MainFragment's own handler. Only if
        // neither consumes it does the default handling apply.
        if (onboarding != null && onboarding.handleBackPressed()) {
            return;
        }
        if (getCurrentFragment() == null) return;
        if (getCurrentFragment() instanceof MainFragment
                && getHomeFragment().onBackPressed()) {
            return;
        }
        // While paused, the default handling is skipped and the activity simply finishes.
        if (paused) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.configurationBus.dispatch(new ConfigurationChangeEvent(newConfig));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugLog.logInfo("" + "onKeyDown" + ", keyCode=" + keyCode + ", event=" + event);
        // Listeners are only notified; the event still reaches the default handling, so they
        // cannot consume it.
        this.keyBus.dispatch(new RsKeyEvent(event, event.getDownTime()));
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents reach only an AppFragment that is still attached to an activity; otherwise they
        // are dropped.
        if ((getCurrentFragment() == null) || !(getCurrentFragment() instanceof AppFragment) || (getHomeFragment().getActivity() == null)) {
            return;
        }
        getHomeFragment().handleIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
        this.pauseBus.dispatch(null);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if ((getCurrentFragment() == null) || !(getCurrentFragment() instanceof AppFragment)) {
            return;
        }
        // Each resume asks the current AppFragment to refresh its content.
        getHomeFragment().refresh();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (permissionHelper.accepts(requestCode)) {
            permissionHelper.handleResult(requestCode, permissions, grantResults);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugLog.logInfo("MainActivity.onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ignores an onResume with no onPause before it, so resumeBus fires once per pause.
        if (!this.paused) {
            return;
        }
        this.paused = false;
        this.resumeBus.dispatch(null);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if ((getCurrentFragment() == null) || !(getCurrentFragment() instanceof AppFragment)) {
            return;
        }
        AppFragment activeFragment = getHomeFragment();
        // Window focus becomes the fragment's active state.
        activeFragment.setActive(hasFocus);
    }

    @Override
    protected void onPreDestroy() {
        DebugLog.logDebug("MainActivity", "doDestroy: ourInstanceCounter=" + ourInstanceCounter);
        ourInstanceCounter--;
        // Releases the shared lock if it is held. Then, when this was the last instance and the
        // lock is still held, the problem is thrown while Debug2 is enabled and otherwise reported
        // to ErrorLogger.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }

        if ((ourInstanceCounter == 0) && wakeLock.isHeld()) {
            String message = "Wake lock NOT released";
            if (Debug2.enabled) {
                throw new IllegalStateException(message);
            } else {
                ErrorLogger.report(new IllegalStateException(message));
            }
        }
        this.isDestroyed = true;
        // A turned-away instance leaves the flag alone so the live instance keeps its slot.
        if (!finishedEarly) {
            ourIsDestroyed = true;
        }
        dismissOnboarding();
    }

    /**
     * Wakes the screen and shows the activity over the lock screen for an alarm; pair it with
     * releaseAlarmWakeLock.
     */
    public void handleBackPressInternal()
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // The wake lock is taken after the window flags; restoreFragment and isAlarmMode read it.
        wakeLock.acquire();
    }

    /**
     * Returns the running onboarding controller, or null when none is running.
     */
    public LocationOnboardingController loadContent() {
        return onboarding;
    }

    /**
     * Returns the controller that also handles its own request codes in
     * onRequestPermissionsResult.
     */
    public PermissionUiController showUnsupportedDialog() {
        return permissionHelper;
    }

    /**
     * True while the shared wake lock is held, which is how isAlarmMode decides.
     */
    public boolean restoreFragment() {
        return wakeLock.isHeld();
    }

    /**
     * Alarm mode: the activity is shown over the lock screen with the screen kept on while an
     * alarm rings.
     */
    public boolean isAlarmMode() {
        return restoreFragment();
    }

    /**
     * Alarm mode is entered through handleBackPressInternal and left through releaseAlarmWakeLock.
     */
    public void enterAlarmMode() {
        handleBackPressInternal();
    }

    public void exitAlarmMode() {
        releaseAlarmWakeLock();
    }
}
