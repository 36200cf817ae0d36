/*
 * Opens and closes an inspector folder either at once, from the HUD and inspector options, or
 * through a timed morph animation. attach builds the folder once and wires listeners to options,
 * stage size, moment, page, swipe and folder action events, and dispose unwires them. A folder
 * action picks a target state and calls morphTo, which starts a ticker. FrameListener then
 * advances a linear phase by elapsed milliseconds, eases it and passes it to setMorphPhase, which
 * also slides the time indicator and live button. At the end, finishMorph snaps the folder to
 * whichever side of 0.5 the phase is on, and commitPendingChange stores that result in
 * InspectorOptions on the main thread. attach must run before the other calls, because they use
 * folder and ticker.
 */
package app.view;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.HashMap;
import java.util.Map;

import app.core.DisplayInfo;
import app.core.SystemContext;
import app.animation.PointAnimator;
import app.stage.screen.StageScreen;

import rs.lib.gl.control.Button2;
import rs.lib.gl.control.UiControl;
import rs.lib.mp.Analytics;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.DateRange;
import rs.lib.mp.time.DateUtil;
import rs.lib.mp.time.Timer;

import yo.host.options.GeneralOptions;
import yo.host.options.InspectorOptions;
import yo.host.options.UiOptions;
import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.Options;

public class InspectorMorpher {

    private Inspector inspector;
    private InspectorFolder folder;
    /**
     * The swipe controller is only used once the inspector has initialised, so the swipe listener
     * is registered here rather than in attach.
     */
    private Listener<Object> afterInitListener = new Listener<Object>() {
        public void onEvent(Object e) {
            inspector.getSwipeController().onSwipe.addListener(swipeListener);
            updateTimeLabel();
        }
    };
    private MomentModel momentModel;
    private Listener<Event> optionsChangeListener = new Listener<Event>() {
        public void onEvent(Event e) {
            // Option changes are moved onto the screen's thread before the folder and indicator
            // are touched.
            screen.getThreadController().call(() -> {
                updateOpenState(false);
                temperatureIndicator.setExpandHintVisible(!GeneralOptions.isTutorialInspectorComplete());
                return null;
            });
        }
    };
    private Listener<Event> momentChangeListener = (Event event) -> updateTimeLabel();
    private Listener<Event> stageStateListener = (Event event) -> updateOpenState(false);
    private Listener<Event> swipeListener = new Listener<Event>() {
        public void onEvent(Event event) {
            // A swipe cancels the folder's pending press, so a drag across the pages does not also
            // toggle the folder.
            InspectorMorpher.this.folder.cancelPress();
        }
    };
    private Listener<Event> actionListener = new Listener<Event>() {
        public void onEvent(Event e) {
            // Actions are ignored during a manual morph that the ticker is not driving, such as
            // one started by requestMorph. During a ticker animation the action reverses the
            // direction instead.
            if (morphing && !animating) return;

            if (!UiOptions.isHudVisible()) {
                InspectorMorpher.this.screen.getHud().showWarning();
                return;
            }
    
            // Reversing from the current morph target rather than from the folder state keeps
            // repeated taps mid-animation alternating correctly.
            boolean targetOpen = !InspectorMorpher.this.folder.isOpen();
            
            if (morphing) {
                targetOpen = !morphTargetOpen;
            }
            
            // Mark that we need to apply the change when animation completes
            pendingOpenChange = true;
            morphTo(targetOpen);
        }
    };
    /**
     * Eased phase last applied, from 0 (closed) to 1 (open).
     */
    private float morphPhase = 0f;
    private boolean pendingOpenChange = false;
    /**
     * animating means the ticker is running; morphing means a manual folder morph is in progress,
     * with or without the ticker.
     */
    private boolean animating = false;
    private boolean morphTargetOpen;
    private TemperatureIndicator temperatureIndicator;
    /**
     * Starts a manual folder morph and rebuilds the two point animators. When DPI scaling is off,
     * no animator is created and only the folder morphs. The live button animator is created only
     * when the button exists and is visible.
     */
    private void beginMorph(boolean targetOpen) {
        morphing = true;
        morphTargetOpen = targetOpen;
        indicatorMorph = null;
        fullViewMorph = null;
        folder.startManualMorph(targetOpen);

        float scaling = folder.getStage().getComponentHost().getScale();
        if (!DisplayInfo.dpiScalingEnabled) {
            return;
        }

        TimeIndicator timeIndicator = screen.getTimeIndicatorController().getIndicator();
        indicatorMorph = new PointAnimator(timeIndicator);
        indicatorMorph.setStart(screen.phase, timeIndicator.getY());
        // Moves the indicator left past the edge by its width plus a scaled margin; for example,
        // width 100 at scale 2 ends at x = -160.
        indicatorMorph.setEnd(-timeIndicator.getWidth() - 30 * scaling, timeIndicator.getY());

        Button2 liveButton = screen.getLiveButtonController().getButton();
        if (liveButton == null || !liveButton.isVisible()) {
            return;
        }
        
        fullViewMorph = new PointAnimator(liveButton);
        float y = timeIndicator.getY() + timeIndicator.getHeight() + screen.phase;
        float endY = y;
        // In right-to-left layouts the button starts just below the folder's temperature indicator
        // instead of under the time indicator.
        if (LocaleManager.isRtl) {
            endY = folder.getY() + temperatureIndicator.getHeight() + screen.phase + (15*scaling);
        }
        fullViewMorph.setStart(liveButton.getX(), endY);
        UiControl fv = folder.getFullView();
        fullViewMorph.setEnd(liveButton.getX(), folder.getY() + fv.getHeight() + screen.phase);
    }

    /**
     * The target is open only when the HUD and the inspector option are both visible; with DPI
     * scaling, portrait orientation is also required. The folder is set directly only when
     * immediate or when DPI scaling is on; otherwise the screen is just refreshed. An immediate
     * change also sets the phase to 0 or 1, so the animators match the folder.
     */
    private void updateOpenState(boolean immediate) {
        boolean isOpenEnabled = UiOptions.isHudVisible() && InspectorOptions.isVisible();
        boolean targetOpen = isOpenEnabled;
        Boolean isActiveStage = screen.getStage().isPortrait();
        if (DisplayInfo.dpiScalingEnabled) {
            // stay closed while the stage is not available
            targetOpen = isOpenEnabled && isActiveStage;
        }
        
        if (folder.isOpen() == targetOpen) return;

        if (immediate || DisplayInfo.dpiScalingEnabled) {
            folder.setOpen(targetOpen);
            if (immediate) {
                setMorphPhase(targetOpen ? 1 : 0);
            }
        }

        screen.invalidate();
        screen.apply();
    }

    private InspectorMorpher.FrameListener frameListener = new FrameListener();
    /**
     * The ticker stops first so no further frame alters the phase while the folder is snapped and
     * the result saved.
     */
    private void completeMorphStep() {
        stopAnimation();
        finishMorph();
        commitPendingChange();
    }

    private void commitPendingChange() {
        if (!pendingOpenChange) return;
        
        pendingOpenChange = false;
        // For example, a phase of 0.7 is saved as open and 0.3 as closed.
        boolean newOpenState = morphPhase > 0.5f;
        
        SystemContext.getInstance().mainThreadDispatcher.call(() -> {
            InspectorOptions.setVisible(newOpenState);
            
            return null;
        });
    }

    private void stopAnimation() {
        // Guards against removing the frame listener twice.
        if (!animating) return;
        
        ticker.stop();
        ticker.getEvent().removeListener(frameListener);
        animating = false;
    }

    private PointAnimator indicatorMorph;
    private PointAnimator fullViewMorph;
    private StageScreen screen;
    private boolean morphing;

    /**
     * The date is shown when the screen's vertical offset is 2 or when local time is at or after
     * the end of the long-term forecast range, converted to the moment's time zone. Column
     * animation is enabled only at offset 0.
     */
    private void updateTimeLabel() {
        TimeLabel label = inspector.getTimeLabel();
        if (label == null) return;
        MomentModel momentModel1 = momentModel;
        DateRange longRange = momentModel1.location.weather.forecast.getLongTermGmtRange();
        boolean inLongTerm = false;
        if (longRange != null) {
            long x = DateUtil.applyGmtOffset(longRange.end, momentModel1.moment.getTimeZone());
            inLongTerm = DateUtil.compareDates(momentModel1.moment.getLocalTime(), x, true) >= 0;
        }
        boolean datePresent = this.screen.getOffsetY() == 2 || inLongTerm;
        label.setDateVisible(datePresent);
        label.setMediumTimeSize(datePresent);
        label.setAnimateColumn(this.screen.getOffsetY() == 0);
    }

    private Timer ticker;
    private long lastFrameTime;
    private float currentPhase = 0f;
    /**
     * Units are phase per millisecond; morphTo sets the sign to give the direction.
     */
    private float phaseSpeed = 0.004f; // ~250ms duration with default phase range
    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    public TemperatureIndicator getTemperatureIndicator() {
        return temperatureIndicator;
    }

    public InspectorFolder getFolder() {
        return folder;
    }

    public InspectorMorpher(StageScreen screen) {
        super();
        this.screen = screen;
    }

    public boolean isMorphing() {
        return morphing;
    }

    public void refreshTimeLabel() {
        updateTimeLabel();
    }

    /**
     * Called both when the ticker finishes and through endMorph.
     */
    public void finishMorph() {
        morphing = false;
        boolean isOpen = morphPhase > 0.5f;
        folder.setOpen(isOpen);
        folder.finishManualMorph();
    }

    private class FrameListener implements Listener<Event> {
        public void onEvent(Event e) {
            long now = System.currentTimeMillis();
            // Milliseconds since the last tick; the first delta is measured from the time set in
            // morphTo.
            float delta = now - lastFrameTime;
            lastFrameTime = now;

            // Update phase based on speed and delta time
            currentPhase += phaseSpeed * delta;

            // Check if animation is complete
            boolean isComplete = false;
            // The phase is clamped at the end it is heading towards, which marks completion.
            if (phaseSpeed > 0) {
                // Opening animation (0 -> 1)
                if (currentPhase > 1f) {
                    currentPhase = 1f;
                    isComplete = true;
                }
            } else {
                // Closing animation (1 -> 0)
                if (currentPhase < 0f) {
                    currentPhase = 0f;
                    isComplete = true;
                }
            }

            // Update morph phase with interpolation
            float interpolatedPhase = interpolator.getInterpolation(currentPhase);
            // setMorphPhase receives the eased value, so morphPhase is eased rather than linear. A
            // reversal in morphTo restarts from that eased value.
            setMorphPhase(interpolatedPhase);

            // Handle completion
            if (isComplete) {
                completeMorphStep();
            }
        }
    }

    public void endMorph() {
        finishMorph();
    }

    /**
     * Only the first call, or the first after dispose, builds the folder. Later calls log
     * analytics and return the same folder. updateOpenState(true) runs before the listeners are
     * added, so the initial state is applied without animation.
     */
    public InspectorFolder attach(Inspector inspector1, TemperatureIndicator indicator) {
        if (folder == null) {
            this.momentModel = this.screen.getApp().getModel().getMomentModel();
            this.inspector = inspector1;
            this.temperatureIndicator = indicator;
            this.folder = new InspectorFolder(this.inspector, this.temperatureIndicator);
            this.folder.init();
            this.folder.setHudReadConflict(this.screen.getHudReadConflict());
            this.updateOpenState(true);
            this.folder.onAction.addListener(this.actionListener);
            Options.getRead().onChange.addListener(this.optionsChangeListener);
            this.screen.getStage().getOnSizeChanged().addListener(this.stageStateListener);
            this.inspector.onPageChange.addListener(this.pageChangeListener);
            this.momentModel.onChange.addListener(this.momentChangeListener);
            this.inspector.afterInit.addListener(this.afterInitListener);
            this.ticker = new Timer(1L);
            indicator.setExpandHintVisible(!GeneralOptions.isTutorialInspectorComplete());
        }
        // The open and swiped states are logged on every attach call, not only the first.
        Map<String, String> data = new HashMap<>();
        data.put("open", Boolean.toString(this.folder.isOpen()));
        Analytics.logEvent("inspector_open", data);
        data = new HashMap<>();
        data.put("swiped", Boolean.toString(InspectorOptions.isPageChanged()));
        Analytics.logEvent("inspector_swiped", data);
        return this.folder;
    }

    /**
     * The sign of the speed is flipped even while animating, so a call mid-animation reverses
     * direction without restarting the ticker.
     */
    public void morphTo(boolean isOpen) {
        // Set the phase speed based on open/close direction
        phaseSpeed = Math.abs(phaseSpeed) * (isOpen ? 1 : -1);

        // A ticker that is already running keeps going with the new speed sign.
        if (animating) return;

        animating = true;

        // Initialize animation state if not morphing
        if (!morphing) {
            // A fresh morph starts at the end opposite its target.
            beginMorph(isOpen);
            // Set initial phase based on direction
            currentPhase = isOpen ? 0f : 1f;
        } else {
            // If already morphing, use current phase as starting point
            currentPhase = morphPhase;
        }
        
        // Subscribe to ticker and start it
        ticker.getEvent().addListener(frameListener);

        // Resetting the time stops idle time from landing in the first frame's delta.
        lastFrameTime = System.currentTimeMillis();

        ticker.start();
    }

    public float getMorphPhase() {
        return morphPhase;
    }

    /**
     * Does nothing if attach never ran or dispose already ran. Clearing the folder lets a later
     * attach build a new one.
     */
    public void dispose() {
        if (folder == null) {
            return;
        }

        // Stop ticker if running
        if (animating) {
            stopAnimation();
        }

        this.momentModel.onChange.removeListener(this.momentChangeListener);
        Options.getRead().onChange.removeListener(this.optionsChangeListener);
        this.screen.getStage().getOnSizeChanged().removeListener(this.stageStateListener);
        this.inspector.afterInit.removeListener(this.afterInitListener);
        this.folder.onAction.removeListener(this.actionListener);

        // The swipe listener exists only after initialisation, because afterInitListener adds it.
        if (this.inspector.isInitialized()) {
            this.inspector.getSwipeController().onSwipe.removeListener(this.swipeListener);
        }

        this.inspector.onPageChange.removeListener(this.pageChangeListener);
        this.folder.dispose();

        this.folder = null;
    }

    public Inspector getInspector() {
        return inspector;
    }

    /**
     * Starts a manual morph without the ticker, so the caller drives the phase through
     * setMorphPhase. If a morph is already running, this only stops the ticker and leaves the
     * phase where it is.
     */
    public void requestMorph(boolean targetOpen) {
        // If already morphing, only stop the animation
        if (morphing) {
            if (animating) {
                stopAnimation();
            }
            return;
        }

        beginMorph(targetOpen);
    }

    /**
     * Page changes are recorded on the main thread.
     */
    private Listener<Event> pageChangeListener = (Listener<Event>) event -> {
        SystemContext.getInstance().mainThreadDispatcher.call(() -> {
            InspectorOptions.markPageChanged();
            return null;
        });
    };

    public void setMorphPhase(float phase) {
        morphPhase = phase;

        folder.setMorphingPhase(phase);

        // Update indicator and button morphs
        if (indicatorMorph != null) {
            // The animators move only while the phase is between 0.2 and 0.7; for example, 0.2
            // gives 0, 0.45 gives 0.5 and 0.7 or more gives 1.
            float f = (float) Math.min(1, Math.max(0, (phase - 0.2) * 2));
            indicatorMorph.setProgress(f);
        }

        if (fullViewMorph != null) {
            float f = (float) Math.min(1, Math.max(0, (phase - 0.2) * 2));
            fullViewMorph.setProgress(f);
        }
    }
}
