/*
 * Creates the forecast TimeBar on demand and keeps it tied to the location model. Its moment is
 * mirrored both ways with the model's moment, and its tint follows the stage's ambient light. Its
 * day limit follows the subscription status, and its tomorrow and fill settings follow the stored
 * options. Subscription and option changes are posted onto the host's thread controller before
 * they are applied. getOrCreateTimeBar, also reached through getContainer, must run before
 * anything touches timeBar, and dispose removes what createTimeBar registered.
 */
package app.stage.screen;

import app.core.DebugLog;
import app.events.ValueEvent;

import app.main.AppController;
import p.b.location.LocationModelHolder;
import app.ui.StageViewController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Moment;

import yo.host.migration2.SubscriptionStatus;
import yo.host.options.LocationIdStore;
import yo.host.YoHost;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.ui.timeBar.TimeBar;
import yo.lib.model.repository.Options;

public class TimeBarController {

    private AppController host;

    public TimeBarController(AppController host) {
        this.host = host;
    }

    private TimeBar timeBar;

    /**
     * Both settings are read from LocationIdStore on every call, so this can run again whenever
     * the options change.
     */
    private void updateTimeBarOptions() {
        timeBar.setTomrrowVisible(LocationIdStore.isTomorrowVisible());
        timeBar.setMinimalHoursToFillScreen(LocationIdStore.getMinimalHoursToFillScreen());
    }

    private void updateLight() {
        StageViewController stageHolder = host.getStageHolder();
        if (stageHolder == null) {
            DebugLog.logSevere("ForecastTimeBarView.updateBarLight(), view is null");
        }
        // The color comes from the light of the stage model, so the host's stage holder must exist
        // here.
        int color = stageHolder.sceneView.getYostage().getModel().light.getAmbientLightColor();
        timeBar.setLight(color);
    }

    /**
     * Expects a ValueEvent whose value is a YoStageModelDelta, and refreshes the color only when
     * that delta marks everything or the light as changed.
     */
    private Listener lightChangeListener = (Listener<Event>) changeEvent -> {
        ValueEvent event = (ValueEvent) changeEvent;
        YoStageModelDelta delta = (YoStageModelDelta) event.value;
        if (delta.all || delta.light) {
            updateLight();
        }
    };

    /**
     * Copies the model's moment into the bar's moment. The bar-to-model listener is detached
     * during the copy so that this assignment does not run it and write the value straight back
     * into the model.
     */
    private Listener momentListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            timeBar.getMoment().changeSignal.remove(momentSyncListener);
            LocationModelHolder modelHolder = host.getModel();
            timeBar.getMoment().assign(modelHolder.getMomentModel().moment);
            timeBar.getMoment().changeSignal.add(momentSyncListener);
        }
    };

    /**
     * Restarts the app controller's reset timer before copying the bar's moment into the model, so
     * each change made on the bar pushes that timer back.
     */
    private Listener momentSyncListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            AppController controller = host;
            StageViewController vc = controller.getStageHolder();
            controller.restartResetTimer();

            Moment bandMoment = timeBar.getMoment();
            controller.getModel().getMomentModel().moment.assign(bandMoment);
        }
    };

    private TimeBar createTimeBar() {
        LocationModelHolder modelHolder = host.getModel();
        StageViewController vc = host.getStageHolder();

        // The field is set here, before updateLight and updateDayCount, because both of them read
        // it.
        timeBar = new TimeBar(modelHolder.getLocation(), modelHolder.getMomentModel());
        vc.sceneView.getYostage().getStageModel().onChange.add(lightChangeListener);

        modelHolder.getMomentModel().moment.changeSignal.add(momentListener);
        timeBar.getMoment().assign(modelHolder.getMomentModel().moment);
        timeBar.getMoment().changeSignal.add(momentSyncListener);

        updateLight();
        updateDayCount();
        // The day limit is re-read through limitListener whenever the subscription status changes.
        YoHost.getInstance().getLicenseManager().getSubscriptionStatus().onChange.add(limitListener);
        updateTimeBarOptions();
        Options.getRead().onChange.add(optionsChangeListener);

        return timeBar;
    }

    private Listener limitListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            host.getThreadController().post(() -> {
                updateDayCount();
                return null;
            });
        }
    };

    private void updateDayCount() {
    SubscriptionStatus subscriptionStatus = YoHost.getInstance().getLicenseManager().getSubscriptionStatus();
        // -1 means no day limit
        int myDayCount = subscriptionStatus.getForecastDaysLimit();
        timeBar.setLimitedDayCount(myDayCount);
    }

    private Listener optionsChangeListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            host.getThreadController().post(()->{
                updateTimeBarOptions();
                return null;
            });
        }
    };

    /**
     * The subscription listener is removed unconditionally; the others were registered only if the
     * bar was created.
     */
    public void dispose() {
        YoHost.getInstance().getLicenseManager().getSubscriptionStatus().onChange.remove(limitListener);
        if (timeBar!=null) {
            timeBar.getMoment().changeSignal.remove(momentSyncListener);
            host.getModel().getMomentModel().moment.changeSignal.remove(momentListener);
            host.getStageHolder().sceneView.getYostage().getStageModel().onChange.remove(lightChangeListener);
            Options.getRead().onChange.remove(optionsChangeListener);
        }

    }

    public TimeBar getTimeBar() {
        return timeBar;
    }

    public TimeBar getOrCreateTimeBar() {
        if (timeBar==null) timeBar = createTimeBar();
        return timeBar;
    }

    public TimeBar getContainer() {
        return getOrCreateTimeBar();
    }
}
