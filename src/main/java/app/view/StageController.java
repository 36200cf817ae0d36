/*
 * Builds and runs the app's YoStage. createStage wires the moment model, renderer and sound
 * manager, sets the app role and parallax, and enables the egg hunt only under date, role and
 * build conditions. init loads egg hunt state and saves it on the main thread on each change;
 * dispose removes that listener. Each landscape change posts a trial check to the main thread. For
 * a premium landscape with an inactive subscription, checkTrial counts trial days down once per 24
 * hours and shows a TrialLandscapeGuide while days remain. When none are left, a home location
 * using that landscape is switched to a default.
 */
package app.view;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import app.common.landscape.util.LandscapeUtil;
import app.main.AppController;
import app.ui.StageViewController;

import app.core.DebugLog;
import app.core.DisplayInfo;
import app.core.SystemContext;
import app.render.FrameRenderer;

import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateUtil;
import rs.lib.util.CoreUtils;

import yo.activity.MainFragment;
import yo.activity.guide.GuideHost;
import yo.activity.guide.TrialLandscapeGuide;
import yo.host.YoHost;
import yo.host.migration2.SubscriptionStatus;
import yo.host.options.EggHuntStore;
import yo.host.options.GeneralOptions;
import yo.host.options.LocationIdStore;
import yo.host.skins.YoStageController;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.repository.Options;

public class StageController extends YoStageController {
    private AppController app;

    public StageController(AppController app) {
        this.app = app;
    }

    protected YoStage createStage() {
        StageViewController holder = app.getStageHolder();
        Stage stage = holder.getSceneRoot();
        // The stage's renderer must be a FrameRenderer or this cast throws.
        FrameRenderer renderer = (FrameRenderer)stage.getRenderer();
        YoStage ys = new YoStage(app.getModel().getMomentModel(), renderer, app.getSoundManager());
        ys.name = "YoStage App";
        // The activity context is set only when the app has a fragment.
        if (app.getFragment() != null) {
            ys.activityContext = app.getFragment().getActivity();
        }

        YoStageModel model = ys.getModel();
        model.name = "YoStage App";
        model.clipDir = "clip";

        ys.getStageModel().appRole = app.getRole();

        ys.setParallaxEnabled(!DisplayInfo.isDesktop);
        setSource(app.getScreenController());

        this.myStage = ys;
        // Enabled only when the day passes isNotableDate(4), haveFun is true, the role is neither
        // 3 nor 2, and the build is neither web nor test.
        model.eggHuntModel.setEnabled(model.momentModel.day.isNotableDate(4) && model.haveFun()
                && app.getRole() != 3 && app.getRole() != 2 && !DebugLog.isWebBuild && !DebugLog.isTestBuild);
        return ys;
    }

    protected void onLandscapeChanged() {
        // Read before posting so the check uses the landscape that triggered this call.
        String landscapeId = myStage.getLandscape().info.getId();
        SystemContext.getInstance().mainThreadDispatcher.post(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                // The posted work runs later, so a dispose in between is checked here.
                if (disposed) return null;

                // The sky landscape and role 2 never get a trial check.
                if ("com.yowindow.sky".equals(landscapeId)) {
                    return null;
                }

                if (app.getRole() == 2) {
                    return null;
                }

                if (LandscapeUtil.isTrialCandidate(landscapeId)) {
                    checkTrial(landscapeId);
                }

                return null;
            }
        });
    }

    protected void onStageReady() {
        if (!DisplayInfo.isDesktop) {
            myStage.setParallaxEnabled(GeneralOptions.isParallaxEnabled());
        }
    }

    /**
     * With no stage, nothing is unhooked and super.dispose is not called.
     */
    public void dispose() {
        if (myStage == null) return;

        EggHuntModel eggHuntModel = myStage.getModel().eggHuntModel;
        if (eggHuntModel.onChange.hasListener(eggHuntListener))
            eggHuntModel.onChange.removeListener(eggHuntListener);
        super.dispose();
    }

    /**
     * Each change saves the egg hunt state and applies the options write on the main thread.
     */
    private Listener eggHuntListener = (Listener<Event>)(Event e) -> {
        EggHuntModel eggHuntModel = myStage.getModel().eggHuntModel;
        SystemContext.getInstance().mainThreadDispatcher.execute(() -> {
            EggHuntStore.saveEggHunt(eggHuntModel);
            Options.getWrite().apply();
            return null;
        });
    };

    /**
     * super.init must leave myStage set, since the egg hunt model is read from it right after.
     */
    public void init() {
        super.init();
        EggHuntModel eggHuntModel = myStage.getModel().eggHuntModel;
        EggHuntStore.loadEggHunt(eggHuntModel);

        eggHuntModel.onChange.add(eggHuntListener);
    }

    /**
     * Only the home location's landscape is replaced, and only when it equals the given id; the
     * location manager is applied in every case.
     */
    private void replaceLandscapeIfMatch(String landscapeId) {
        LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
        LocationInfo homeLocationInfo = app.getModel().getLocation().getMainInfo();
        if (CoreUtils.areEqual(homeLocationInfo.getLandscapeId(), landscapeId)) {
            homeLocationInfo.setLandscapeId("com.yowindow.village");
            homeLocationInfo.apply();
        }
        GeoLocationInfo gli = lm.getGeoLocationInfo();
        if (CoreUtils.areEqual(gli.getLandscape(), landscapeId)) {
            gli.setLandscape(landscapeId);
        }
        lm.apply();
    }

    private void checkTrial(String landscapeId) {
        LandscapeInfoCollection collection= LandscapeInfoCollection.geti();
        LandscapeInfo landscapeInfo = collection.get(landscapeId);
        SubscriptionStatus ss1 = YoHost.getInstance().getModel().getSubscriptionStatus();
        boolean gotIt = false;
        boolean isNative = landscapeInfo.isNative();

        boolean nativeSubscribed = isNative && ss1.hasNotableDate();
        // Nothing changes unless the landscape is premium, the subscription is inactive, no
        // location is pending, and it is not a native landscape covered by hasNotableDate.
        if (!landscapeInfo.isPremium() || ss1.isInactive() == false || LocationIdStore.hasPendingLocation() || nativeSubscribed) {
            return;
        }

        long trialTimestamp = landscapeInfo.getTrialTimestamp();
        long now = System.currentTimeMillis();
        int days = landscapeInfo.getTrialDaysCounter();

        // With 3 days and a stamp 25 hours old: days becomes 2, the stamp becomes now and the
        // guide shows. With a stamp 1 hour old, the guide is skipped. With 1 day past 24 hours:
        // days becomes 0, the stamp is zeroed and the guide is skipped. With a zero stamp, the
        // guide shows.
        if (days > 0) {
            gotIt = true;
            if (!DateUtil.isZero(trialTimestamp)) {
                if (now - trialTimestamp > 24 * 60 * 60 * 1000) {
                    days--;
                    landscapeInfo.setTrialDaysCounter(days);
                    landscapeInfo.setTrialTimestamp(now);
                    gotIt = days != 0;
                    if (days == 0) {
                        landscapeInfo.setTrialTimestamp(0);
                    }
                } else {
                    gotIt = false;
                }
            }
            // Uses the stamp read at entry, so a zero or future stamp is set to now.
            if (DateUtil.isZero(trialTimestamp) || trialTimestamp > now) {
                landscapeInfo.setTrialTimestamp(now);
            }
            // Written even when unchanged, then applied together with any timestamp change.
            landscapeInfo.setTrialDaysCounter(days);
            landscapeInfo.apply();
        }
        else {
            replaceLandscapeIfMatch(landscapeId);
        }

        if (!gotIt) return;

        // instanceof is also false for a null fragment, so only a MainFragment reaches the guide.
        if (!(app.getFragment() instanceof MainFragment)) {
            return;
        }

        MainFragment fragment = (MainFragment)app.getFragment();
        if (fragment == null) {
            throw new NullPointerException("fragment is null, myApp.getFragment()=" + app.getFragment());
        }

        GuideHost host = fragment.getGuideController();
        TrialLandscapeGuide guide = new TrialLandscapeGuide(host, landscapeInfo.getId(), landscapeInfo.getManifest().drawableId);
        DateUtil.isZero(trialTimestamp);
        host.startGuide(guide);
    }

}
