/*
 * Builds the stage's TimeIndicator on first request and keeps its label in step with the moment
 * model, the HUD swipe state and the host's vertical offset. Taps on the indicator pass through a
 * TapDetector to refreshVisibility, and size changes invalidate the host. ensureIndicator must run
 * before refresh, and dispose does nothing if the indicator was never built.
 */
package app.stage.screen;

import p.b.location.LocationModelHolder;

import rs.lib.gl.display.TapDetector;
import rs.lib.gl.control.SwipeController;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.DateRange;
import rs.lib.mp.time.DateUtil;

import yo.host.options.UiOptions;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.model.location.moment.MomentModel;

public class TimeIndicatorController {

    public TimeIndicatorController(StageScreen host) {
        this.host = host;
    }

    private StageScreen host;

    private TimeIndicator timeIndicator;

    private TapDetector.TapHandler layoutListener = o -> refreshVisibility();
    private TapDetector indicatorGroup;
    private Listener invalidateListener = new Listener() {
        @Override
        public void onEvent(Object o) {
            host.invalidate();
        }
    };

    /**
     * A tap toggles the HUD only when the HUD option says it is hidden; when the HUD is visible,
     * taps do nothing here.
     */
    private void refreshVisibility() {
        boolean visible = UiOptions.isHudVisible();
        if (!visible) {
            host.getHud().toggle();
        }
    }

    private Listener<Event> forecastChangeListener = forecastEvent -> updateLabel();

    /**
     * The indicator is bound to the moment model's moment; the listeners added here are the ones
     * dispose removes.
     */
    private TimeIndicator createIndicator() {
        LocationModelHolder vm = host.getApp().getModel();
        timeIndicator = new TimeIndicator(vm.getMomentModel().moment);
        timeIndicator.setHudReadConflict(host.getHudReadConflict());
        timeIndicator.setInteractive(true);
        indicatorGroup = new TapDetector();
        indicatorGroup.attach(timeIndicator, layoutListener);

        host.getApp().getModel().getMomentModel().onChange.add(forecastChangeListener);

        timeIndicator.onResize.add(invalidateListener);
        host.getHud().getSwipeController().onStateChange.add(swipeListener);
        return timeIndicator;
    }

    /**
     * Reads timeIndicator, so callers must have run ensureIndicator first.
     */
    private void updateLabel () {
        MomentModel model = host.getApp().getModel().getMomentModel();
        SwipeController swipeController = host.getHud().getSwipeController();
        DateRange range = host.getApp().getModel().getLocation().weather.forecast.getLongTermGmtRange();
        boolean longTermForecastAvailable = false;
        if (range != null) {
            // The end of the long-term range is converted into the moment's time zone so that it
            // is compared with the moment's local time. With no long-term range the flag stays
            // false.
            long rangeFinalGmt = DateUtil.toLocal(range.end, model.moment.getTimeZone());
            longTermForecastAvailable = DateUtil.compareDates(model.moment.getLocalTime(), rangeFinalGmt, true) >= 0;
        }


        TimeLabel label = timeIndicator.getTimeLabel();
        // The date is shown at vertical offset 2, when the moment is not live and the swipe
        // controller is in state 1 (the && binds before the ||), or when the flag above is set.
        label.setDateVisible(
                host.getOffsetY() == 2 ||
                        !model.moment.isLive() && swipeController.getState() == 1 ||
                        longTermForecastAvailable
        );
        // The column animates only at vertical offset 0.
        label.setAnimateColumn(host.getOffsetY() == 0);
    }

    private Listener swipeListener = new Listener() {
        @Override
        public void onEvent(Object e) {
            updateLabel();
        }
    };

    public TimeIndicator getIndicator() {
        return timeIndicator;
    }

    public void refresh() {
        updateLabel();
    }

    public TimeIndicator ensureIndicator() {
        if (timeIndicator == null) {
            timeIndicator = createIndicator();
        }

        return timeIndicator;
    }

    /**
     * Returns early if the indicator was never created, since indicatorGroup and the listeners
     * exist only after createIndicator.
     */
    public void dispose() {
        if (timeIndicator == null) return;
        indicatorGroup.detach();
        indicatorGroup = null;
        host.getApp().getModel().getMomentModel().onChange.remove(forecastChangeListener);
        timeIndicator.onResize.remove(invalidateListener);
        host.getHud().getSwipeController().onStateChange.remove(swipeListener);
    }
}
