/*
 * Owns a "Restore view" button that slides into place while the stage touch controller reports a
 * landscape transform. The button stays shown for a timer period after the transform ends, and a
 * click animates the landscape back to its default transform. refreshState is the single place
 * that derives active from the transform, timer and press state and the host's vertical offset. It
 * moves the button along x between landscapeOffset and hiddenOffset through one reused animator.
 * The touch, locale, button, timer and landscape-change listeners all lead into refreshState, and
 * dispose removes them.
 */
package app.stage.screen;

import app.core.DebugLog;
import app.core.SystemContext;
import app.render.TextureSprite;
import app.landscape2.Engine;

import rs.lib.animator.AnimationEvent;
import rs.lib.animator.AnimationListener;
import rs.lib.animator.Animator2;
import rs.lib.gl.control.Button2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.mp.time.Timer;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeView;

public class RestoreViewButtonController {
    private StageScreen host;

    /**
     * The final refreshState returns early unless a transform is already in progress, because
     * active starts false.
     */
    public RestoreViewButtonController (StageScreen host) {
        this.host = host;
        LocaleManager.onChanged.add(restoreViewHandler);
        host.getStageTouchController().onTransformingChange.add(landscapeTransformListener);
        restoreButton = new Button2();
        restoreButton.handlesTouch = true;
        restoreButton.init();
        restoreButton.setHudReadConflict(this.host.getHudReadConflict());
        TextureSprite undoIcon = Engine.getInstance().atlas.createSprite("undo");
        restoreButton.setAlignment(Button2.ALIGN_LEFT);
        restoreButton.setPendingContent(undoIcon);
        restoreButton.onClick.add(resetTransformListener);
        restoreButton.onStateChange.add(stateChangeListener);

        restoreButton.ensureLabel().setAlphaKey(LocaleManager.getString("Restore view"));
        refreshState();
    }

    private void refreshState () {
        if (restoreButton == null) {
            return;
        }
        // Active while transforming, while the timer runs or while pressed, and only at offset 0
        boolean active = host.getStageTouchController().isTransforming() || (timer != null && timer.isRunning()) || restoreButton.getState() == Button2.STATE_DOWN ? host.getOffsetY() == 0 : false;
        // The code below runs only when active flips, so repeated calls with no change do nothing
        // and never add the landscape listener twice.
        if (this.active == active) return;
        this.active = active;
        host.invalidate();

        // The landscape-change listener is attached only while the button is shown, so a landscape
        // change can end the timer period early.
        YoStage droidStage = host.getApp().getStageHolder().sceneView.getYostage();
        if (active) {
            droidStage.onLandscapeChange.add(landscapeChangeListener);
        } else {
            droidStage.onLandscapeChange.remove(landscapeChangeListener);
        }

        // After requestUpdate the visibility is set directly with no slide, and currentX keeps its
        // old value.
        if (instantUpdatePending) {
            instantUpdatePending = false;
            restoreButton.setVisible(active);
            return;
        }


        if (active) {
            // When showing, the slide starts only if the button already has a parent; hiding
            // always animates.
            if (restoreButton.parent != null) animateX(landscapeOffset);
        } else {
            animateX(hiddenOffset);
        }
    }

    private void restoreView () {
        getButton().getLabel().setAlphaKey(LocaleManager.getString("Restore view"));
        getButton().invalidate();
    }

    public Button2 getButton() {
        return restoreButton;
    }

    public boolean isActive () {
        return active;
    }

    /**
     * Makes the next change take effect without animation; the flag stays set until a refreshState
     * call actually flips active.
     */
    public void requestUpdate() {
        instantUpdatePending = true;
        refreshState();
    }

    /**
     * Unhooks every listener added in the constructor and refreshState, stops and drops the timer,
     * and ends any running slide.
     */
    public void dispose () {
        if (restoreButton != null) {
            restoreButton.onClick.remove(resetTransformListener);
            restoreButton.onStateChange.remove(stateChangeListener);
        }

        LocaleManager.onChanged.remove(restoreViewHandler);
        host.getStageTouchController().onTransformingChange.remove(landscapeTransformListener);

        YoStage yoStage = host.getApp().getStageHolder().sceneView.getYostage();
        if (yoStage.onLandscapeChange.hasListener(landscapeChangeListener)) {
            yoStage.onLandscapeChange.remove(landscapeChangeListener);
        }

        if (timer != null) {
            timer.getTickEvent().remove(timerTickListener);
            if (timer.isRunning()) {
                timer.stop();
            }
            timer = null;
        }

        if (animator != null) animator.end();
    }

    /**
     * Stores the shown position and moves the button there only while it is active; while it is
     * hidden, the value is used at the next show.
     */
    public void setLandscapeOffset(int offset) {
        if (landscapeOffset == offset) return;
        landscapeOffset = offset;
        if (active) animateX(offset);
    }

    /**
     * currentX starts as NaN, which equals nothing, so the first call always passes the check.
     * That call creates the animator and places the button at value directly, without animating.
     * Later calls retarget the same animator and cancel a run in progress, so the button heads for
     * the newest position.
     */
    private void animateX(float value) {
        if (currentX == value) return;
        currentX = value;
        if (animator == null) {
            animator = Animator2.to(restoreButton, "x", new float[0]);
            animator.setDuration(500);
            restoreButton.setX(value);
            animator.addListener(animationListener);
            return;
        }
        animator.setFloatValues(value);
        if (animator.isRunning()) animator.cancel();
        animator.start();
    }

    /**
     * Mirror of setLandscapeOffset: the button moves at once only while it is hidden.
     */
    public void setHiddenOffset(int offset) {
        if (hiddenOffset == offset) return;
        hiddenOffset = offset;
        if (!active) animateX(offset);
    }

    private boolean active;
    private Animator2 animator;
    private Timer timer;
    private boolean instantUpdatePending;
    /**
     * When a transform ends while the button is shown, a timer built with 10 * 1000 and a count of
     * 1 is reset and started, and while it runs refreshState keeps the button active. The timer is
     * created once and reused after that.
     */
    private final Listener landscapeTransformListener = new Listener<Event>() {

        @Override
        public void onEvent(Event event) {
            boolean transforming = host.getStageTouchController().isTransforming();
            if (!transforming && active) {
                if (timer == null) {
                    timer = new Timer(10 * 1000, 1);
                    timer.getTickEvent().add(timerTickListener);
                }
                timer.reset();
                timer.start();
            }
            DebugLog.logInfo("onLandscapeTransformingChange, b=" + transforming);
            refreshState();
        }
    };
    private Listener restoreViewHandler = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The label refresh is queued on the host's thread controller rather than run inside
            // the locale callback.
            host.getThreadController().enqueue(()-> {
                restoreView();
                return null;
            });
        }
    };
    /**
     * The button is shown for the whole slide and left visible at the end only if it is still
     * active, so a hide slide ends invisible.
     */
    AnimationListener animationListener = new AnimationListener() {
        @Override
        public void onAnimationStart(AnimationEvent animationEvent) {
            restoreButton.setVisible(true);
        }

        @Override
        public void onAnimationEnd(AnimationEvent animationEvent) {
            restoreButton.setVisible(active);
        }

        @Override
        public void onAnimationRepeat(AnimationEvent animationEvent) {

        }

        @Override
        public void onAnimationCancel(AnimationEvent animationEvent) {

        }
    };
    private Listener stateChangeListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            // The pressed state counts toward active, so releasing the button re-evaluates it;
            // other state changes are ignored.
            if (restoreButton.getState() == Button2.STATE_UP) {
                refreshState();
            }
        }
    };
    /**
     * Does nothing if the view has no default transform. Otherwise it animates to that transform
     * with a duration argument of 0.001 and clears the transform stored in the landscape info for
     * the current orientation (1 for portrait, 2 otherwise). It then stops the timer, so
     * refreshState can hide the button.
     */
    private Listener resetTransformListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            DebugLog.logInfo("action");
            YoStage droidStage = host.getApp().getStageHolder().sceneView.getYostage();
            Landscape landscape = droidStage.getLandscape();
            LandscapeView lv = landscape.getView();
            LandscapeTransform lt = lv.defaultTransform;
            if (lt == null) return;
            lv.animateTransform(lt, 0.001f);
            int orientation = landscape.getStage().isPortrait() ? 1 : 2;
            LandscapeInfo info = landscape.info;
            info.getOrientationInfo(orientation).transform = null;
            // Reapply the landscape info on the main thread
            SystemContext.getInstance().mainThreadDispatcher.enqueue(() -> {
                info.invalidateAll();
                info.apply();
                return null;
            });
            if (timer != null) timer.stop();
            refreshState();
        }
    };
    /**
     * Each tick re-runs refreshState; once the timer has stopped running it no longer keeps the
     * button active.
     */
    private Listener timerTickListener = o -> refreshState();
    /**
     * A landscape change while the button is shown stops the timer; it does nothing if no timer
     * was ever created.
     */
    private Listener landscapeChangeListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            if (timer == null) return;
            timer.stop();
            refreshState();
        }
    };
    private Button2 restoreButton;
    private int landscapeOffset;
    private int hiddenOffset;
    private float currentX = Float.NaN;
}
