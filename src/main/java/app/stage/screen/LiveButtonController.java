/*
 * Drives a LIVE button that slides along x between a shown position and a hidden position. The
 * wanted visibility is true only when the moment is not live, the app is not sleeping and the
 * host's offsetY is not 2. It is recomputed on every moment change and on requestRefresh. moveTo
 * animates x over 500 ms. The animation listener shows the button when a slide starts and applies
 * the final visibility when it ends. Until createButton runs, refreshVisibility only invalidates
 * the host. A locale change schedules a deferred relabel.
 */
package app.stage.screen;

import app.main.AppController;

import app.core.DisplayInfo;

import rs.lib.animator.AnimationEvent;
import rs.lib.animator.AnimationListener;
import rs.lib.animator.Animator2;
import rs.lib.gl.control.Button2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;

/**
 * Controls LIVE button
 */
public class LiveButtonController {
    private Listener<Event> momentListener = e -> refreshVisibility();
    /**
     * The relabel is deferred on the host's thread controller rather than run inside the locale
     * event.
     */
    private Listener<Event> updateListener = new Listener<Event>(){
        @Override
        public void onEvent(Event event){
            host.getThreadController().postDeferred(() -> {
                updateLiveLabel();
                return null;
            });
        }
    };
    /**
     * Start makes the button visible so a slide-out can be seen. End then hides it if liveVisible
     * became false.
     */
    AnimationListener animatorListener = new AnimationListener(){
        @Override
        public void onAnimationCancel(AnimationEvent e) {
        }

        @Override
        public void onAnimationEnd(AnimationEvent e) {
            liveButton.setVisible(liveVisible);
        }

        @Override
        public void onAnimationRepeat(AnimationEvent e) {
        }

        @Override
        public void onAnimationStart(AnimationEvent e) {
            liveButton.setVisible(true);
        }
    };
    private Button2 liveButton;
    private StageScreen host;
    /**
     * The last computed visibility. refreshVisibility returns early when it is unchanged.
     */
    private boolean liveVisible;
    private Animator2 slideAnimator;
    private int shownX = 0;
    private int hiddenX = 0;
    /**
     * NaN never equals any float, so the first moveTo always goes ahead.
     */
    private float currentX = Float.NaN;
    /**
     * A one-shot flag. The next visibility change is applied instantly with no slide. It stays set
     * if the visibility turns out unchanged.
     */
    private boolean forceRefresh;
    private boolean interactive = true;
    /**
     * A click resets the stage touch controller and wakes the sleep controller. On desktop it also
     * moves keyboard focus to the forecast panel.
     */
    private Listener<Event> clickListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            AppController app = host.getApp();
            app.getStageHolder().sceneView.getStageTouchController().reset();
            app.getSleepController().wakeUp();
            if (DisplayInfo.isDesktop && liveButton.isFocused()) {
                // move keyboard focus away from the LIVE button
                host.getForecastPanelController().getForecastPanel().setFocused(true);
            }
        }
    };

    public LiveButtonController(StageScreen host) {
        this.host = host;
        host.getApp().getModel().getMomentModel().moment.onChange.add(momentListener);
        LocaleManager.onChanged.add(updateListener);
    }

    private void updateLiveLabel() {
        getButton().getLabel().setText(LocaleManager.getString("LIVE"));
        getButton().invalidate();
    }

    public void refreshVisibility(){
        if (liveButton == null) {
            host.invalidate();
            return;
        }
        AppController app = host.getApp();
        // For example, a non-live moment while awake and at offsetY 0 gives true, and the same
        // state at offsetY 2 gives false.
        boolean visible = !app.getModel().getMomentModel().moment.isLive() && !app.getSleepController().isSleeping() && host.getOffsetY() != 2;
        if (liveVisible == visible) return;
        liveVisible = visible;
        host.invalidate();

        if (forceRefresh) {
            liveButton.setVisible(visible);
            forceRefresh = false;
            return;
        }

        if (visible) {
            liveButton.setFocusable(true);
            // Sliding in is skipped while the button has no parent, but hiding always slides.
            if (liveButton.parent != null) {
                moveTo((float) shownX);
            }
        }
        else {
            liveButton.setFocusable(false);
            moveTo((float) hiddenX);
        }
    }

    /**
     * The button must exist before other methods use liveButton. It starts invisible and becomes
     * visible through a forced refresh or a slide start.
     */
    public Button2 createButton() {
        float density = host.getStage().getComponentHost().getDensity();
        liveButton = new Button2();
        liveButton.setVisible(false);
        liveButton.name = "yo-live-button";
        liveButton.handlesTouch = true;
        liveButton.init();
        liveButton.setHudReadConflict(host.getHudReadConflict());
        liveButton.onClick.add(clickListener);
        liveButton.setInteractive(interactive);
        liveButton.getLabel().setText(LocaleManager.getString("LIVE"));
        return liveButton;
    }

    /**
     * Detaches every listener this controller added. The animator itself is kept but loses its
     * listeners.
     */
    public void dispose() {
        if (liveButton != null) liveButton.onClick.remove(clickListener);
        host.getApp().getModel().getMomentModel().moment.onChange.remove(momentListener);
        LocaleManager.onChanged.remove(updateListener);
        if (slideAnimator != null) {
            slideAnimator.removeAllListeners();
        }

    }

    public Button2 getButton() {
        return liveButton;
    }

    public void requestRefresh() {
        forceRefresh = true;
        refreshVisibility();
    }

    /**
     * The button moves only when the new position is the one for the current visibility state. The
     * same holds for setHiddenX.
     */
    public void setShownX(int x) {
        if (shownX == x) return;
        shownX = x;
        if (liveVisible) {
            moveTo((float)x);
        }
    }

    /**
     * The first call creates the animator and sets x directly, without animating. Later calls
     * retarget the animator to the single value, cancel any running slide and restart it. For
     * example, moveTo(0) then moveTo(120) places the button at 0 and then slides it toward 120
     * over 500 ms.
     */
    private void moveTo(float value) {
        if (currentX == value) return;
        currentX = value;
        Animator2 animator = slideAnimator;
        if (animator == null) {
            animator = Animator2.ofFloat(liveButton, "x", new float[0]);
            animator.setDuration(500L);
            slideAnimator = animator;
            liveButton.setX(value);
            slideAnimator.addListener(animatorListener);
            return;
        }
        animator.setFloatValues(new float[]{value});
        if (slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }

        slideAnimator.start();
    }

    public void setHiddenX(int x) {
        if (hiddenX == x) return;
        hiddenX = x;
        if (!liveVisible) {
            moveTo((float)x);
        }
    }
}
