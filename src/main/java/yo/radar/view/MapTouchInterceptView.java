/*
 * Watches touches passing through this FrameLayout without ever taking them from its children, and
 * turns a press and release that stays within the system touch slop into a click on clickSignal.
 * On ACTION_DOWN the public interceptor callback decides whether the press counts, and a true
 * answer records where it began. Each ACTION_MOVE cancels that candidate once either axis has
 * moved the slop or more from that point. ACTION_UP dispatches clickSignal only while the
 * candidate still stands, and every path returns false, so children always receive the whole
 * gesture.
 */
package yo.radar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;

import app.events.Signal;
import app.map.log.AppLogger;
import rs.lib.mp.display.Point2;

public final class MapTouchInterceptView extends FrameLayout {
    private static final String TAG = "YoRadar::MapTouchInterceptView";
    /**
     * True while the current press is a click candidate; it is set from the interceptor's answer
     * on ACTION_DOWN and cleared by resetInterception when movement reaches the slop.
     */
    private boolean touchHit;
    /**
     * Start point of the candidate press, set together with touchHit and cleared with it, so a
     * true touchHit always has an origin.
     */
    private Point2 touchOrigin;
    /**
     * Density-scaled distance in pixels that a finger may drift before a press stops counting as a
     * click.
     */
    private int touchSlop;
    /**
     * Asked on each ACTION_DOWN: true makes the press a candidate, false clears it, and a null
     * callback or a null answer returns early and leaves the earlier state as it was.
     */
    public Function1<? super MotionEvent, Boolean> interceptor;
    public Signal<MotionEvent> clickSignal = new Signal<>();

    public MapTouchInterceptView(Context context) {
        super(context);
        initTouchSlop();
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public MapTouchInterceptView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouchSlop();
    }

    private void initTouchSlop() {
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
    }

    private void resetInterception() {
        AppLogger.debug(TAG, "resetInterceptionStatus");
        touchHit = false;
        touchOrigin = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching drops every click listener, so listeners have to be added again if the view is
        // reattached.
        clickSignal.removeAll();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Function1<? super MotionEvent, Boolean> callback = interceptor;
                Boolean hit;
                if (callback == null || (hit = callback.invoke(ev)) == null) {
                    return false;
                }
                this.touchHit = hit;
                if (touchHit) {
                    touchOrigin = new Point2(ev.getX(), ev.getY());
                    AppLogger.debug(TAG, "onInterceptTouchEvent: tile hit");
                }

                break;
            case MotionEvent.ACTION_MOVE: {
                if (!touchHit) {
                    return false;
                }
                Point2 origin = touchOrigin;
                if (origin == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                float dx = Math.abs(ev.getX() - origin.getX());
                float dy = Math.abs(ev.getY() - origin.getY());
                // Both distances use strict less-than, so with a slop of 8 a move of dx 5 and dy 7
                // keeps the candidate, while dx 8 cancels it.
                if (dx < touchSlop && dy < touchSlop) {
                    // The origin stays where the press began, so small moves in one direction
                    // add up and can reach the slop.
                }
                else {
                    AppLogger.debug(TAG, "onTouch: tile touch cancel");
                    resetInterception();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (!touchHit) {
                    return false;
                }
                AppLogger.debug(TAG, "onTouch: tile click performed");
                clickSignal.dispatch(ev);
                break;
        }
        // Returning false here even for a click lets the children handle the gesture as well; this
        // view only observes it.
        return false;
    }

    public static final class Companion {}

}
