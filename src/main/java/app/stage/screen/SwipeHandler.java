/*
 * A pull-down gesture that moves an IconPanel indicator down with the finger and fades and rotates
 * it with the pull distance. The rest position comes from setOffsets, and the drawn position is
 * startY plus swipeOffset in pixels. While the finger moves, or the panel is fully transparent,
 * the panel jumps to that position. Otherwise it animates y over 400 ms while a per-frame listener
 * derives the distance from the panel's current y, so the fade and rotation follow the slide. When
 * the pan signal fires, the offset resets, and a refresh is requested if the last distance
 * exceeded 60 dp. getView must run before gesture events arrive, since the listeners dereference
 * content.
 */
package app.stage.screen;

import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

import app.view.LandscapeGestureHandler;

import app.core.AnalyticsKeys;
import app.core.DebugLog;
import app.core.SystemContext;
import app.render.RsMotionEvent;

import rs.lib.animator.AnimationEvent;
import rs.lib.animator.AnimationListener;
import rs.lib.animator.Animator2;
import rs.lib.gl.control.UiControl;
import rs.lib.core.Analytics2;
import rs.lib.mp.display.Point2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;
import rs.lib.util.MathUtils;

public class SwipeHandler {
    private StageScreen host;
    /**
     * The last applied position. NaN makes the first updatePosition always apply.
     */
    private float lastOffsetY = Float.NaN;
    private float lastOffsetX = Float.NaN;
    private float offsetX = Float.NaN;
    private float startY = Float.NaN;
    private Animator2 slideAnimator;
    /**
     * When a slide ends, the per-frame listener is detached.
     */
    private AnimationListener animatorListener = new AnimationListener() {
        @Override
        public void onAnimationEnd(AnimationEvent e) {
            host.getApp().getStageHolder().getSceneRoot().getOnFrame().remove(scrollListener);
        }

    };
    /**
     * Each frame derives the distance from the panel's actual y. For example, at density 2, a
     * panel 80 px below startY gives 40, so the fade and rotation track the animated return.
     */
    private Listener<Event> scrollListener = new Listener<Event>() {
        @Override
        public void onEvent(Event event) {
            float density = host.getApp().getContext().getResources().getDisplayMetrics().density;
            float swipeValue = Math.max(0, content.getY() - startY) / density;
            applySwipeDistance(swipeValue);
        }
    };

    private Listener<Event> swipeStartListener = event -> DebugLog.logInfo("onVerticalSwipeStart()");

    /**
     * Resetting swipeOffset sends the panel back to startY. swipeDistance is NaN before any move,
     * and NaN > 60 is false, so no refresh is requested then.
     */
    private Listener<Event> swipeEndListener = new Listener<Event>() {
        public void onEvent(Event e){
            DebugLog.logInfo("onVerticalSwipeEnd()");
            swipeOffset = 0;
            updatePosition();
            if (swipeDistance > UPDATE_REQUEST_DISTANCE) {
                requestWeatherUpdate();
            }
        }
    };
    /**
     * An upward drag clamps to 0. swipeDistance is kept in dp for fading and the threshold, while
     * swipeOffset stays in pixels for positioning. For example, a down point at y=300, a finger at
     * 420 and density 2 give 120 px and 60 dp, which is exactly the threshold and so does not
     * refresh.
     */
    private Listener<Event> swipeMoveListener = new Listener<Event>() {
        public void onEvent(Event e){
            RsMotionEvent me = (RsMotionEvent)e;
            Point2 point = getSwipeEvents().getDownPoint();
            float distance = me.getY() - point.getY();
            if (distance < 0) {
                distance = 0;
            }
            DisplayMetrics metrics = host.getApp().getContext().getResources().getDisplayMetrics();
            swipeDistance = distance / metrics.density;
            applySwipeDistance(swipeDistance);
            swipeOffset = distance;
            updatePosition();
        }
    };

    /**
     * All three distances are in density-independent units. A pull must exceed 60 to request a
     * refresh.
     */
    private static final float MIN_MOVE_DISTANCE = 5;
    private static final float MAX_MOVE_DISTANCE = 60;
    private static final float UPDATE_REQUEST_DISTANCE = MAX_MOVE_DISTANCE;

    private IconPanel content;
    private float swipeOffset = 0;
    private float swipeDistance = Float.NaN;

    /**
     * The listener that resets the offset and may refresh is attached to verticalPanSignal. The
     * one that only logs is attached to verticalPanEndSignal.
     */
    public SwipeHandler(StageScreen host) {
        this.host = host;
        LandscapeGestureHandler swipeEvents = getSwipeEvents();

        swipeEvents.verticalPanEndSignal.add(swipeStartListener);
        swipeEvents.touchMovedSignal.add(swipeMoveListener);
        swipeEvents.verticalPanSignal.add(swipeEndListener);
    }

    private void requestWeatherUpdate() {
        // Runs later on the main thread and does nothing once the app is disposing. The analytics
        // event is sent before the refresh.
        SystemContext.getInstance().mainThreadDispatcher.postDeferred(() -> {
            if (host.getApp().isDisposing()) {
                return null;
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("name", "pull_update_weather");
            Analytics2.trackEvent(AnalyticsKeys.ACTION_KEY, params);
            host.getApp().refreshWeather();
            return null;
        });
    }

    private LandscapeGestureHandler getSwipeEvents() {
        return host.getApp().getStageHolder().sceneView.getStageTouchController();
    }

    private void updatePosition() {

        float x = offsetX;
        float y = startY + swipeOffset;

        if (lastOffsetX == x && lastOffsetY == y) {
            return;
        }
        lastOffsetX = x;
        lastOffsetY = y;
        // Jumping while the finger moves keeps the panel under the touch. Jumping while it is
        // transparent avoids animating a panel that cannot be seen.
        if (getSwipeEvents().isMoving() || content.getAlpha() == 0) {
            content.setX(lastOffsetX);
            content.setY(lastOffsetY);
            return;
        }

        // The y animator is created once and reused. Each call retargets it to the new position
        // and restarts it.
        Animator2 animator = slideAnimator;
        if (animator == null) {
            animator = Animator2.ofFloat(content, "y", new float[0]);
            animator.setDuration(400L);
            slideAnimator = animator;
            slideAnimator.addListener(animatorListener);

        }
        slideAnimator.setFloatValues(new float[]{lastOffsetY});
        if (slideAnimator.isRunning()) {
            slideAnimator.cancel();
        }

        slideAnimator.start();
        // The per-frame listener is attached for the slide and removed by the animator's end
        // callback or by dispose.
        host.getApp().getStageHolder().getSceneRoot().getOnFrame().add(scrollListener);
    }

    public void dispose() {
        LandscapeGestureHandler swipeEvents = getSwipeEvents();
        swipeEvents.verticalPanEndSignal.remove(swipeStartListener);
        swipeEvents.touchMovedSignal.remove(swipeMoveListener);
        swipeEvents.verticalPanSignal.remove(swipeEndListener);

        // Listeners are removed before the cancel, so cancelling does not run the end callback.
        // The per-frame listener is therefore detached here directly.
        if (slideAnimator != null) {
            slideAnimator.removeAllListeners();
            slideAnimator.cancel();
            slideAnimator = null;
            Signal scroller = host.getApp().getStageHolder().getSceneRoot().getOnFrame();
            if (scroller.has(scrollListener)) {
                scroller.remove(scrollListener);
            }
        }
    }

    /**
     * Creates the panel lazily on first call, and later calls return the same instance.
     */
    public UiControl getView() {
        if (content == null) {
            content = new IconPanel();
            content.init();
        }
        return content;
    }

    /**
     * Setting the same rest position twice does nothing. A change moves or animates the panel to
     * startY plus the current offset.
     */
    public void setOffsets(float x, float y) {
        if (offsetX == x && startY == y) {
            return;
        }
        offsetX = x;
        startY = y;
        updatePosition();
    }

    /**
     * The whole panel fades from 0 at 5 dp to full at 60 dp, and the overlay is capped at 0.7 by
     * the same mapping until the distance passes 60, when it jumps to 1. The overlay alpha is then
     * scaled by the style alpha, so the panel must be on a stage. Rotation is π·distance/60, so 30
     * dp gives π/2 and 60 gives π.
     */
    protected void applySwipeDistance(float distance) {
        float alpha = MathUtils.mapLinear(distance, MIN_MOVE_DISTANCE, MAX_MOVE_DISTANCE, 0, 1f);
        content.setAlpha(alpha);
        float backgroundAlpha = MathUtils.mapLinear(distance, MIN_MOVE_DISTANCE, MAX_MOVE_DISTANCE, 0, .7f);
        float overlayAlpha = distance > MAX_MOVE_DISTANCE ? 1 : backgroundAlpha;
        overlayAlpha *= content.getStage().getComponentHost().getFloat("alpha");
        content.overlay.setAlpha(overlayAlpha);
        content.setRotation((float)(Math.PI * distance / MAX_MOVE_DISTANCE));
    }
}
