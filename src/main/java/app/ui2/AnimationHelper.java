/*
 * Runs one-shot and looping view animations (slide-in, fade in or out, pulsing scale, height
 * collapse) on a weakly held view and reports progress through startSignal and endSignal. A shared
 * running flag ties the methods together: fadeIn, fadeOut and pulse set it, stop clears it, and
 * the animation callbacks check it. A stop() that lands mid-animation therefore suppresses the
 * visibility change or ends the pulse loop. Helpers made by addChild forward their start signal to
 * this one, and stop and dispose cascade to them.
 */
package app.ui2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.app.R;

public class AnimationHelper {
    /**
     * Held weakly so the helper does not keep the view alive; pulse and stop check the result for
     * null, while expand, fadeIn, fadeOut and collapse call methods on it directly.
     */
    private WeakReference<View> viewRef;
    /**
     * Milliseconds applied to fadeIn and fadeOut; fadeOutGone uses its own fixed 500 ms.
     */
    private long fadeDuration = 200;
    /**
     * Milliseconds for the slide in expandView; addChild copies it into each child.
     */
    private long expandDuration = 300;
    /**
     * Set by fadeIn, fadeOut and pulse and cleared only by stop(), so after a fade finishes it
     * stays true and pulse() returns immediately until stop() is called.
     */
    private boolean running;
    private ValueAnimator animator;
    public Signal endSignal = new Signal<>();
    public Signal startSignal = new Signal<>();
    /**
     * Helpers created by addChild; stop() and dispose() walk this list.
     */
    private List<AnimationHelper> children = new ArrayList<>();

    public AnimationHelper(View view) {
        viewRef = new WeakReference<>(view);

    }

    private void expandView(View view) {
        int height = view.getHeight();
        // With zero height the slide would cover no distance, so it only logs and returns, and
        // endSignal is not dispatched.
        if (height == 0) {
            DebugLog.logDebugFormat("AnimationHelper::", "expandView. Nothing to expand. Height is zero for %s", view);
            return;
        }
        // Translates on Y from minus the full height to zero, so the view slides down into place;
        // a 120 px tall view starts 120 px above its laid-out position.
        TranslateAnimation anim = new TranslateAnimation(0.0f, 0.0f, -height, 0.0f);
        anim.setDuration(expandDuration);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the end of the slide is signalled; startSignal is not dispatched for this
                // animation.
                endSignal.dispatch(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(anim);
    }

    public void expand() {
        expandView(viewRef.get());
    }

    public void fadeIn() {
        View view = viewRef.get();
        Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_in);
        fadeIn.setDuration(fadeDuration);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // If stop() cleared running before the fade actually began, the view stays
                // invisible and startSignal is skipped, though endSignal still fires when the
                // animation ends.
                if (!running) return;

                view.setVisibility(View.VISIBLE);
                startSignal.dispatch(null);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                endSignal.dispatch(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Hidden first so the view does not show at full opacity before the first frame; the start
        // callback makes it visible again.
        view.setVisibility(View.INVISIBLE);
        running = true;
        view.startAnimation(fadeIn);
    }

    public void fadeOut() {
        View view = viewRef.get();
        Animation fadeIn = AnimationUtils.loadAnimation(view.getContext(), R.anim.fade_out);
        fadeIn.setDuration(fadeDuration);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A stop() before the end leaves the view visible and suppresses endSignal.
                if (!running) return;

                view.setVisibility(View.INVISIBLE);
                endSignal.dispatch(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        running = true;
        view.startAnimation(fadeIn);
    }

    public void pulse() {
        View view = viewRef.get();
        // Ignored while any animation of this helper is flagged running, which also prevents
        // stacking a second pulse loop.
        if (view == null || running) return;

        Context context = view.getContext();
        Animation scaleUp = AnimationUtils.loadAnimation(context, R.anim.scale_up);
        scaleUp.setInterpolator(new AccelerateInterpolator());
        Animation scaleDown = AnimationUtils.loadAnimation(context, R.anim.scale_down);
        scaleDown.setInterpolator(new DecelerateInterpolator());
        scaleUp.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each half's end callback attaches and starts the other half, so the scale keeps
                // cycling up and down until running is cleared.
                view.setAnimation(scaleDown);
                scaleDown.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        scaleDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once running is cleared, the cycle ends after a scale-down finishes and
                // endSignal is dispatched instead of restarting the scale-up.
                if (!running) {
                    endSignal.dispatch(null);
                    return;
                }
                view.setAnimation(scaleUp);
                scaleUp.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The first half is attached with setAnimation and started explicitly; the two listeners
        // chain everything after it.
        view.setAnimation(scaleUp);
        running = true;
        scaleUp.start();

    }

    /**
     * Clears the flag the fade and pulse callbacks check, cancels any held ValueAnimator, clears
     * the view's current Animation and recursively stops every child.
     */
    public void stop() {
        log("stop");
        running = false;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        View view = viewRef.get();
        if (view != null) {
            view.clearAnimation();
        }
        for (AnimationHelper child : children) {
            child.stop();
        }
    }

    /**
     * Static fade of 500 ms that ends in GONE, so the view also stops taking layout space; it
     * neither reads nor sets running and dispatches no signal.
     */
    public static void fadeOutGone(View last) {
        Animation fadeIn = AnimationUtils.loadAnimation(last.getContext(), R.anim.fade_out);
        fadeIn.setDuration(500);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                last.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        last.startAnimation(fadeIn);
    }

    public void addChild(View lineView) {
        // Each child gets the current expandDuration, and its start events are re-dispatched on
        // this helper's startSignal; the child slides the view in while this helper fades it in.
        AnimationHelper child = new AnimationHelper(viewRef.get());
        child.startSignal.add((Listener<Event>) event -> startSignal.dispatch(null));
        child.setExpandDuration(expandDuration);

        children.add(child);
        child.expand();
        fadeIn();
    }

    public void dispose() {
        // Listeners are removed before stopping, so any end callback triggered during teardown
        // reaches no subscriber; children are then stopped, disposed and dropped from the list.
        startSignal.removeAll();
        endSignal.removeAll();
        stop();
        for (AnimationHelper child : children) {
            child.stop();
            child.dispose();
        }
        children.clear();
    }

    public void collapse() {
        View view = viewRef.get();

        // The starting height is kept for restoring later; a 300 px view shrinks from 300 to 0
        // over 200 ms, is hidden, and gets height 300 back.
        final int initialHeight = view.getHeight();
        ValueAnimator anim = ValueAnimator.ofInt(initialHeight, 0);
        anim.addUpdateListener(animation -> {
            int height = (Integer) animation.getAnimatedValue();
            // Each frame writes the animated value into the layout params and reassigns them,
            // which requests a new layout so siblings move as the view shrinks.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = height;
            view.setLayoutParams(layoutParams);
        });

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // GONE is set before the height is restored, so the view never reappears at full
                // size here; a later VISIBLE shows it at its original height.
                view.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = initialHeight;
                view.setLayoutParams(layoutParams);
                endSignal.dispatch(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        anim.setDuration(200);
        anim.start();
    }

    private void log(String s, Object... args) {
    }

    /**
     * Affects later expand() calls and children created afterwards by addChild.
     */
    public void setExpandDuration(long duration) {
        expandDuration = duration;
    }
}
