/*
 * Lazily builds the forecast panel and keeps its selected moment and the app's moment model in
 * step, in both directions. syncingMoment stops an app-to-panel copy from being echoed back to the
 * app. A subscription status change posts a day-limit update through the app's thread controller.
 * getOrCreatePanel (also reached through getContainer and getFirstItem) must run before any
 * listener can fire, and disposePanel undoes each registration made in createPanel.
 */
package app.stage.screen;

import app.main.AppController;
import p.b.location.LocationModelHolder;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.time.Moment;

import yo.host.YoHost;
import yo.host.migration2.SubscriptionStatus;
import yo.lib.gl.ui.forecastPanel.DayTile;
import yo.lib.gl.ui.forecastPanel.ForecastPanel;

public class ForecastPanelController {
    private AppController appContext;

    private ForecastPanel forecastPanel;


    private Listener<Event> momentFromAppListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The flag is raised around the copy so that the panel's own change signal, fired by
            // assign, is ignored by momentToAppListener rather than written back to the app model.
            syncingMoment = true;
            Moment moment = appContext.getModel().getMomentModel().moment;
            forecastPanel.getMoment().assign(moment);
            syncingMoment = false;
        }
    };

    private Listener<Event> momentToAppListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Returns while an app-to-panel copy is in progress, so only changes made in the panel
            // reach the app.
            if (syncingMoment) return;
            appContext.getStageHolder().getRenderer().requestRender();
            appContext.getModel().getMomentModel().moment.assign(forecastPanel.getMoment());
        }
    };

    private Listener<Event> glThreadListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // Events that arrive while the app is being disposed are dropped.
            if (appContext.isDisposing()) return;
            if (appContext.getThreadController() == null) {
                throw new RuntimeException("App.glThreadController is null");
            }
            // The day count is not updated inside the event callback; it is posted to the thread
            // controller and applied later.
            appContext.getThreadController().postDeferred(() -> {
                updateDayCount();
                return null;
            });
        }
    };

    /**
     * Starts true so that the initial assign in createPanel does not push the app's own moment
     * back into it; createPanel clears it once both listeners are attached and the first copy is
     * done.
     */
    private boolean syncingMoment = true;

    public ForecastPanelController(AppController appContext) {
        this.appContext = appContext;
    }

    private void updateDayCount() {
        SubscriptionStatus subscriptionStatus = YoHost.getInstance().getModel().getSubscriptionStatus();
        // An inactive subscription passes its status code to the panel as the day limit; any other
        // state passes -1.
        int dayCount = subscriptionStatus.isInactive() ? subscriptionStatus.getStatusCode() : -1;
        forecastPanel.setLimitedDayCount(dayCount);
    }

    private ForecastPanel createPanel() {
        float scale = appContext.getStageHolder().getStage().getComponentHost().getScale();

        LocationModelHolder model = appContext.getModel();
        // The app-to-panel listener is attached before the panel exists, so the model must not
        // change between here and the panel's construction.
        model.getMomentModel().moment.changeSignal.add(momentFromAppListener);

		forecastPanel = new ForecastPanel(model.getLocation());
		forecastPanel.setAutoSwipeToSelection(true);
		forecastPanel.getMoment().changeSignal.add(momentToAppListener);
        // syncingMoment is still true here, so this first copy does not call back into the app.
        forecastPanel.getMoment().assign(model.getMomentModel().moment);
        forecastPanel.sideMargin = (int)(20 * scale);

        syncingMoment = false;

        // The limit is applied once now; later changes arrive through glThreadListener.
        updateDayCount();
        YoHost.getInstance().getModel().getSubscriptionStatus().changeEvent.add(glThreadListener);
        return forecastPanel;
    }

    public ForecastPanel getForecastPanel() {
        return forecastPanel;
    }

    public ForecastPanel getOrCreatePanel() {
        if (forecastPanel == null) {
            forecastPanel = createPanel();
        }
        return forecastPanel;
    }

    public void disposePanel() {
        if (forecastPanel != null) {
            // Each listener added in createPanel is removed before the panel is disposed, so
            // neither model calls into a disposed panel. Calling this again afterwards does
            // nothing.
            YoHost.getInstance().getModel().getSubscriptionStatus().changeEvent.removeListener(glThreadListener);
            appContext.getModel().getMomentModel().moment.changeSignal.removeListener(momentFromAppListener);
            forecastPanel.getMoment().changeSignal.removeListener(momentToAppListener);
            forecastPanel.dispose();
            forecastPanel = null;
        }
    }

    public ForecastPanel getContainer() {
        return getOrCreatePanel();
    }

    /**
     * The first day tile of the panel, where the focus starts on TV.
     */
    public DayTile getFirstItem() {
        // Creates the panel if needed and casts the first child of its tile container.
        return (DayTile) getOrCreatePanel().getTileContainer().getChildAt(0);
    }
}
