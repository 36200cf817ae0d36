/*
 * Chooses and runs the startup guide sequence for the main fragment. startFirstGuide walks a fixed
 * priority list of checks against stored options, remote config and the home location, and starts
 * the first due guide through startGuide, which cancels any guide still running so only
 * currentGuide is live. A finishing guide calls onGuideFinished, which clears currentGuide before
 * the guide's finishedEvent fires, so the chain listeners here can start the next guide without
 * cancelling the one that just ended. The class also holds small dialogs and guides that the steps
 * call back into.
 */
package yo.activity.guide;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.util.DeviceUtils;

import rs.lib.core.Analytics2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateUtil;

import yo.activity.GdprController;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.options.GeneralOptions;
import yo.host.options.InspectorOptions;
import yo.host.options.NotificationOptions;
import yo.host.options.OfferOptions;
import yo.host.options.PsiTimestamps;
import yo.host.options.UiOptions;
import yo.host.remoteconfig.RemoteConfigController;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * Holds at most one current guide. startFirstGuide() starts the first due guide in priority
 * order, and some guides chain to the next through their finishedEvent.
 */
public class GuideHost {
    /**
     * The guide last passed to startGuide; cleared by onGuideFinished when that same guide
     * finishes, and by stopGuide.
     */
    private LandscapeGuideBase currentGuide;
    private final MainFragment fragment;
    /**
     * Guards startFirstGuide so the startup sequence runs once per host; a second call throws.
     */
    private boolean firstGuideStarted;
    /**
     * Set just before an InspectorGuide is created, from either startFirstGuide or
     * inspectorCallback, so the inspector tutorial starts at most once per host.
     */
    private boolean tutorialStarted;
    /**
     * Runs when the home location guide finishes. Disposing here is harmless because finish()
     * disposes afterwards and dispose() returns early once disposing is set. Unlike
     * startFirstGuide, this chain only continues to the swipe tutorial; if that tutorial is
     * already complete or the device is a desktop, nothing else starts.
     */
    private Listener<LandscapeGuideBase> onHomeCallback = new Listener<LandscapeGuideBase>() {
        @Override
        public void onEvent(LandscapeGuideBase e) {
            boolean cancelled = e.isCancelled();
            e.dispose();
            if (cancelled) {
                return;
            }
            if (!DisplayInfo.isDesktop && !GeneralOptions.isTutorialComplete()) {
                SwipeTutorialGuide guide = new SwipeTutorialGuide(GuideHost.this);
                guide.startImmediately = true;
                guide.finishedEvent.add(inspectorCallback);
                startGuide(guide);
            }
        }
    };

    /**
     * Runs after the swipe tutorial and chains to the inspector tutorial unless the user
     * cancelled, already completed it, or the inspector is already showing.
     */
    private Listener<LandscapeGuideBase> inspectorCallback = new Listener<LandscapeGuideBase>() {
        @Override
        public void onEvent(LandscapeGuideBase e) {
            boolean cancelled = e.isCancelled();
            e.dispose();
            if (cancelled
                    || GeneralOptions.isTutorialInspectorComplete()
                    || InspectorOptions.isVisible()) {
                return;
            }
            // The inspector tutorial may start only once per GuideHost. Both this callback and
            // startFirstGuide() check the flag.
            if (tutorialStarted) {
                DebugLog.reportError("Inspector Turorial was already started");
                return;
            }
            tutorialStarted = true;
            InspectorGuide inspectorGuide = new InspectorGuide(GuideHost.this);
            inspectorGuide.finishedEvent.add(inspectorDoneCallback);
            startGuide(inspectorGuide);
        }
    };

    /**
     * Last link of the chain: after the inspector tutorial, starts the landscape button discovery
     * unless the button was tapped or a landscape was already chosen.
     */
    private Listener<LandscapeGuideBase> inspectorDoneCallback = new Listener<LandscapeGuideBase>() {
        @Override
        public void onEvent(LandscapeGuideBase e) {
            boolean cancelled = e.isCancelled();
            e.dispose();
            if (cancelled
                    || GeneralOptions.isLandscapeButtonTapped()
                    || GeneralOptions.isLandscapeSelected()) {
                return;
            }
            GuideLaunchTask task = new GuideLaunchTask(GuideHost.this);
            startGuide(task);
        }
    };

    /**
     * The checkbox starts checked and its value is saved only when OK is pressed; leaving by Back
     * keeps the stored flag unchanged.
     */
    private void showWarningDialog() {
        View contentView = View.inflate(this.fragment.getActivity(), R.layout.alert_check_box, null);
        final CheckBox remindCheckBox = contentView.findViewById(R.id.alert_checkbox);

        remindCheckBox.setChecked(true);
        remindCheckBox.setText(LocaleManager.getString("Show again"));

        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
        String title = LocaleManager.getString("YoWindow installed on an external storage.");
        builder.setMessage(LocaleManager.getString("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
                .setView(contentView)
                .setCancelable(true)
                .setTitle(title)
                .setPositiveButton("OK", (dialog, id) -> GeneralOptions.setShowExternalStorageAlert(remindCheckBox.isChecked()));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public GuideHost(MainFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Cancelling the previous guide runs its finish(), whose onGuideFinished clears currentGuide
     * and whose finishedEvent reports isCancelled() as true, so the chain callbacks here stop
     * instead of starting yet another guide. Only then is the new guide stored and started.
     */
    public void startGuide(LandscapeGuideBase value) {
        DebugLog.logDebugFormatIfEnabled("GuideController", "startGuide: %s", value);
        if (currentGuide != null) {
            DebugLog.logSevere("startGuide(), myCurrentGuide is not null, value=" + this.currentGuide + ", cancelled");
            currentGuide.cancel();
        }
        this.currentGuide = value;
        value.start();
    }

    public MainFragment getFragment() {
        return this.fragment;
    }

    /**
     * Checks run in priority order and each started guide ends the method, so at most one guide
     * starts per call; the GDPR consent form is the exception, as it is shown without returning.
     * Example: with no fixed home, only HomeLocationGuide starts and later steps depend on its
     * chain.
     */
    public void startFirstGuide() {
        if (firstGuideStarted) {
            throw new IllegalStateException("startFirstGuide() called for the second time");
        }
        firstGuideStarted = true;
        // A running game suppresses all guides.
        if (this.fragment.getViewController().getLandscapeController().hasGame()) return;
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        if (locationManager.getFixedHomeId() == null) {
            HomeLocationGuide guide = new HomeLocationGuide(this);
            guide.finishedEvent.add(onHomeCallback);
            startGuide(guide);
            return;
        }

        // Everything below runs only on non-desktop devices.
        if (DisplayInfo.isDesktop) return;

        if (!GeneralOptions.isTutorialComplete()) {
            SwipeTutorialGuide guide = new SwipeTutorialGuide(this);
            guide.finishedEvent.add(inspectorCallback);
            startGuide(guide);
            return;
        }

        // With the HUD hidden and the swipe-down lesson pending, that lesson starts at once in
        // swipe-down mode, skipping the launch timer.
        if (!UiOptions.isHudVisible()
                && !GeneralOptions.isTutorialSwipeDownComplete()) {
            HudSwipeTutorialGuide guide = new HudSwipeTutorialGuide(this);
            guide.setMode(SwipeHudController.MODE_SWIPE_DOWN);
            guide.immediate = true;
            startGuide(guide);
            return;
        }

        if (!GeneralOptions.isTutorialInspectorComplete()
                && !InspectorOptions.isVisible()) {
            if (tutorialStarted) {
                DebugLog.reportError("Inspector Tutorial was already started");
                return;
            }
            tutorialStarted = true;
            InspectorGuide inspectorGuide = new InspectorGuide(this);
            inspectorGuide.finishedEvent.add(inspectorDoneCallback);
            startGuide(inspectorGuide);
            return;
        }

        RemoteConfigController appSettings = YoHost.getInstance().getAppSettings();
        // The consent form, when needed, is shown without returning, so a later guide may still
        // start alongside it.
        if (appSettings.getConfigBoolean("support_gdpr")) {
            GdprController gdprController = fragment.getViewController().getGdprController();
            if (gdprController != null && gdprController.isConsentNeeded()) {
                gdprController.showConsentForm();
            }
        }

        String homeId = locationManager.resolveHomeId();
        LocationInfo info = LocationInfoCollection.geti().get(homeId);

        // check if easter egg hunt is due
        boolean eggHuntDue = info.isNotableDate(DateUtil.nowAtGmtOffset(info.getTimeZone()), 4);
        eggHuntDue = eggHuntDue && GeneralOptions.isFunEnabled();
        eggHuntDue = eggHuntDue && !fragment.getViewController().getStageHolder().sceneView.getYostage().getModel().eggHuntModel.welcomeSeen;
        if (eggHuntDue) {
            startGuide(new EggHuntGuide(this));
            return;
        }

        // If there are new landscapes but notifications are disabled, they are all marked notified
        // so this check stops matching on later starts.
        boolean needLandscapeNotification = locationManager.findLandscapesToNotifyAbout(homeId).length != 0;
        if (needLandscapeNotification) {
            if (NotificationOptions.isEnableLandscapeNotifications()) {
                NewLandscapesGuide guide = new NewLandscapesGuide(this);
                startGuide(guide);
                return;
            }
            locationManager.markAllLandscapesNotified(homeId);
        }

        // The pending flag is cleared only when the welcome-dialog variant finishes without
        // cancellation, or at once when notifications are disabled; a cancelled guide leaves it
        // set for the next start.
        if (GeneralOptions.getPrefBoolean("new_landscapes_notification_pending", false)) {
            if (NotificationOptions.isEnableLandscapeNotifications()) {
                NewLandscapesGuide guide = new NewLandscapesGuide(this);
                guide.useWelcomeDialog = true;
                guide.finishedEvent.addOnce(l -> {
                    boolean cancelled = guide.isCancelled();
                    if (cancelled) return;
                    GeneralOptions.setPrefBoolean("new_landscapes_notification_pending", false);
                });
                startGuide(guide);
                return;
            } else {
                GeneralOptions.setPrefBoolean("new_landscapes_notification_pending", false);
            }
        }

        // Users who never tapped the landscape button and never selected a landscape get the
        // button discovery first.
        if (!GeneralOptions.isLandscapeButtonTapped() && !GeneralOptions.isLandscapeSelected()) {
            startGuide(new GuideLaunchTask(this));
            return;
        }

        // Sent on each call that gets this far, whatever the result.
        boolean installedOnExternalStorage = DeviceUtils.isInstalledOnExternalStorage(this.fragment.getContext());
        Map map = new HashMap();
        map.put("action", Boolean.toString(installedOnExternalStorage));
        Analytics2.trackEvent("externalStorage", map);

        if (GeneralOptions.isShowExternalStorageAlert() && installedOnExternalStorage) {
            ExternalStorageGuide externalStorageGuide = new ExternalStorageGuide(this);
            startGuide(externalStorageGuide);
            return;
        }

        // Offered when either HUD swipe direction is still untried and the app has been launched
        // at least 15 times.
        if (!GeneralOptions.isHudSwipedUp() || !GeneralOptions.isHudSwipedDown()) {
            long launchCount = GeneralOptions.getLaunchCount();
            if (launchCount >= 15) {
                startGuide(new HudSwipeTutorialGuide(this));
                return;
            }
        }

        // A display counts as recent if its timestamp is not zero and lies under 60000 ms before
        // now; one stored 30000 ms ago blocks the welcome guide below.
        long now = DateUtil.now();
        long lastDisplayTimestamp = PsiTimestamps.getPsiDisplayTimestamp();
        boolean recentlyDisplayed = !DateUtil.isZero(lastDisplayTimestamp)
                && now - lastDisplayTimestamp < 60000L;

        // The five-star WelcomeGuide needs a free build not using the main website, a due offer,
        // 25 or more launches and no recent display.
        if (!HostConfig.useMainWebsite
                && OfferOptions.isOfferDue()
                && HostConfig.isFree()
                && GeneralOptions.getLaunchCount() >= 25
                && !recentlyDisplayed) {
            startGuide(new WelcomeGuide(this.fragment, this));
            return;
        }

        boolean stationPromoSeen = OfferOptions.isFeatureSeen("com.yowindow.station") || GeneralOptions.isSeen("com.yowindow.station");
        // Only installs whose first version code is below 821 and that have not seen the station
        // feature get this promo.
        boolean stationPromoDue = !stationPromoSeen && GeneralOptions.getInstallVersionCode() < 821;
        if (stationPromoDue) {
            startGuide(new NewLandscapeGuide(this, "com.yowindow.station", R.drawable.station_promo_512));
            return;
        }

        boolean day = info.isDaylight(DateUtil.now());
        // An offer launch count of -1, which PhotoLandscapeGuide sets on launch, keeps the photo
        // offer off; otherwise it appears once the launch count reaches that value, and only in
        // daylight at the home location.
        if (!GeneralOptions.isPhotoLandscapeMade()) {
            long launchCount = OfferOptions.getOfferLaunchCount(OfferOptions.photoLandscapeOfferId);
            if (launchCount != -1 && GeneralOptions.getLaunchCount() >= launchCount && day) {
                startGuide(new PhotoLandscapeGuide(this));
                return;
            }
        }

        // A sale needs a positive discount and an allowed sale. The schedule restarts when no sale
        // date is stored or the last one is more than 2592000000 ms (30 days) old: the offer
        // launch count becomes 0 and its delta 4, so with a launch count of 0 or more SaleGuide
        // starts on that same call.
        boolean saleDue = YoHost.getInstance().getAppSettings().getDiscountPercent() > 0 && YoHost.getInstance().getModel().getOfferModel().isSaleAllowed();
        if (saleDue) {
            long now2 = DateUtil.now();
            long lastSaleDate = OfferOptions.getLastSaleDate();
            long monthMs = 2592000000L;
            if (lastSaleDate == 0 || lastSaleDate + monthMs < now2) {
                OfferOptions.setLastSaleDate(now2);
                OfferOptions.setOfferLaunchCount(OfferOptions.saleOfferId, 0);
                OfferOptions.setOfferLaunchDelta(OfferOptions.saleOfferId, 4);
            }

            long launchCount = OfferOptions.getOfferLaunchCount(OfferOptions.saleOfferId);
            if (launchCount != -1 && GeneralOptions.getLaunchCount() >= launchCount) {
                startGuide(new SaleGuide(this));
                return;
            }
        }

        // The remaining tutorials run in this order, each decided by its own static check.
        if (TutorialLocationController.isLocationTutorialNeeded(this.fragment.getActivity())) {
            startGuide(new TutorialLocationController(this));
            return;
        }

        if (TutorialAlarmController.isAlarmTutorialNeeded(this.fragment.getContext())) {
            startGuide(new TutorialAlarmController(this));
            return;
        }

       if (TutorialMigrationController.isMigrationNeeded(this.fragment.getActivity())) {
            startGuide(new TutorialMigrationController(this));
            return;
        }

        // The update offer also needs the fragment to have an app update controller.
        if (this.fragment.getAppUpdateController() != null && FlexibleAppUpdateGuide.need()) {
            startGuide(new FlexibleAppUpdateGuide(this));
            return;
        }

        boolean getRandomLandscapeSeen = OfferOptions.isRandomLandscapeOfferSeen();
        // Installs whose first version code is 768 or higher never get the random landscape offer;
        // older ones get it until it is seen.
        boolean freshInstall = GeneralOptions.getInstallVersionCode() >= 768;
        if (!freshInstall && !getRandomLandscapeSeen) {
            startGuide(new RandomLandscapeGuide(this));
            return;
        }
    }

    /**
     * dispose() cancels a running guide, so its finishedEvent listeners see it as cancelled and
     * chain nothing.
     */
    public void stopGuide() {
       if (this.currentGuide != null) {
            this.currentGuide.dispose();
            currentGuide = null;
        }
    }

    public LandscapeGuideBase getCurrentGuide() {
        return this.currentGuide;
    }

    /**
     * Ignores guides that are not the current one, such as the GuideLaunchTask that
     * PhotoLandscapeGuide starts directly, so their end does not clear the guide that owns them.
     */
    void onGuideFinished(LandscapeGuideBase value) {
        if (currentGuide != value) return;
        this.currentGuide = null;
    }

    /**
     * Shows the five-star dialog and finishes at once, without waiting for the dialog. ourInstance
     * tracks the live instance; creating a second while one exists only reports an error, and
     * onDispose clears it.
     */
    static public class WelcomeGuide extends TutorialStepController {
        private final MainFragment screen;
        private static WelcomeGuide ourInstance;

        public WelcomeGuide(MainFragment screen, GuideHost controller) {
            super(controller);
            if (ourInstance != null) {
                DebugLog.reportError("ourInstance is not null");
            }
            ourInstance = this;
            this.screen = screen;
        }

        @Override
        protected void onDispose() {
            super.onDispose();
            ourInstance = null;
        }

        @Override
        protected void launch() {
            this.screen.getFiveStarDialog().show();
            this.finish();
        }
    }

    /**
     * Shows the external storage warning and finishes immediately, leaving the dialog open on its
     * own.
     */
    private class ExternalStorageGuide extends TutorialStepController {
        public ExternalStorageGuide(GuideHost controller) {
            super(controller);
        }

        @Override
        protected void launch() {
            GuideHost.this.showWarningDialog();
            this.finish();
        }
    }

    /**
     * The given summary becomes the title above a fixed message; Update opens the store page.
     */
    public void showUpdateDialog(String summary) {
        String msg = LocaleManager.getString("You need to update YoWindow");
        String title = summary;

        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
        builder.setMessage(msg).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title).setPositiveButton(LocaleManager.getString("Update"), (dialog, id) -> {
            fragment.openStorePage();
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Only the Open button acts: it switches the view to the given landscape id.
     */
    public void showOpenDialog(String title, String summary, String landscapeId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.fragment.getActivity());
        builder.setTitle(title)
                .setMessage(summary)
                .setCancelable(true)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(LocaleManager.getString("Open"), (dialog, id) -> {
                    this.fragment.getViewController().setLandscape(landscapeId, false);
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Runs the inspector touch tour. launch() posts to the app's thread controller to start the
     * tour and listen for its finished signal; the listener removes itself and posts finish() back
     * to the main thread, skipping it if the guide was cancelled or the activity became invalid
     * meanwhile. ourInstance behaves as in WelcomeGuide.
     */
    public static class InspectorGuide extends TutorialStepController {
        public InspectorGuide(GuideHost controller) {
            super(controller);

            if (ourInstance != null) {
                DebugLog.reportError("ourInstance is not null");
            }
            ourInstance = this;
        }
        private static InspectorGuide ourInstance;

        @Override
        protected void onDispose() {
            super.onDispose();
            ourInstance = null;
        }

        private Listener<Event> onLoaded = new Listener<Event>() {
            @Override
            public void onEvent(Event e) {
                if (isActivityInvalid()) {
                    return;
                }

                // Removed first so a later finished signal from the same tour does not reach this
                // guide again.
                getApp().getLandscapeController().getTourGuide().finished.remove(this);
                SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                    if (InspectorGuide.this.cancelled) return null;
                    if (isActivityInvalid()) return null;
                    InspectorGuide.this.finish();
                    return null;
                });
            }
        };

        @Override
        protected void launch() {
            getApp().getThreadController().post(() -> {
                if (isActivityInvalid()) return null;
                TutorialInspectorTouchController c = getApp().getLandscapeController().getTourGuide();
                c.finished.add(onLoaded);
                c.start();
                return null;
            });
        }
    }
}
