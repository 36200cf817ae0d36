/*
 * Scales a view between normal size and a maximum scale, and can also fade its alpha between
 * minAlpha and 1, all driven by one progress value from 0 to 1. animateTo either jumps straight to
 * the end progress or records the current progress and the gap to cover, then starts a
 * TimeAnimator. Each tick of that animator reaches onTimeUpdate, which eases the elapsed time into
 * a new progress and applies it through setProgress. Alpha is also animated by a
 * ViewPropertyAnimator, which every animateTo call cancels first.
 */
package yo.tv;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

public class FocusScaleAnimator implements TimeAnimator.TimeListener {

    private final float scaleRange;
    private final View target;
    private final int durationMs;

    public boolean fadeEnabled = false;
    public float minAlpha = 0.8f;

    private ViewPropertyAnimator alphaAnimator;

    private float startProgress;
    private float progressDelta;
    private float progress = 0;
    private final TimeAnimator timeAnimator = new TimeAnimator();

    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    public FocusScaleAnimator(View target, float maxScale, int durationMs) {
        this.target = target;
        this.durationMs = durationMs;

        // Extra scale above 1. For example, maxScale 1.2 gives 0.2, so progress 0.5 yields scale
        // 1.1.
        scaleRange = maxScale - 1.0f;

        timeAnimator.setTimeListener(this);
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTimeMs, long deltaMs) {
        float fraction;
        // Once elapsed time reaches the duration, the fraction is clamped to 1 and the animator
        // ends, so the last frame lands exactly on the target progress.
        if (totalTimeMs >= durationMs) {
            fraction = 1f;
            timeAnimator.end();
        }
        else {
            // Example: 75 ms into a 150 ms duration gives 0.5, which the interpolator then eases.
            fraction = (float)((double)totalTimeMs / durationMs);
        }

        if (interpolator != null) {
            fraction = interpolator.getInterpolation(fraction);
        }

        // Progress moves from startProgress by the eased share of progressDelta. For example,
        // start 0.3, delta 0.7 and eased fraction 0.5 give 0.65. Delta is negative when shrinking.
        float p = startProgress + (fraction * progressDelta);
        setProgress(p);
    }

    /**
     * Progress 0 gives scale 1 and alpha minAlpha, and progress 1 gives maxScale and alpha 1. With
     * minAlpha 0.8, progress 0.5 gives alpha 0.9.
     */
    public void setProgress(float p) {
        progress = p;
        float scale = 1f + (scaleRange * p);
        target.setScaleX(scale);
        target.setScaleY(scale);
        if (fadeEnabled) {
            target.setAlpha(minAlpha + p * (1 - minAlpha));
        }
    }

    private void stopTimeAnimator() {
        timeAnimator.end();
    }

    public void animateTo(boolean showing, boolean jumpToFinal) {
        // Ends any running scale animation first, so two runs never feed progress at once.
        stopTimeAnimator();

        float p = showing ? 1.0f : 0.0f;

        float endAlpha = minAlpha + p * (1 - minAlpha);
        if (alphaAnimator != null) {
            alphaAnimator.cancel();
        }

        if (jumpToFinal) {
            // Skip the animation, jump to the final scale.
            setProgress(p);
            if (fadeEnabled) {
                target.setAlpha(endAlpha);
            }
        } else if (progress != p) {
            startProgress = progress;
            progressDelta = p - progress;
            timeAnimator.start();

            if (fadeEnabled) {
                alphaAnimator = target.animate();
                alphaAnimator.alpha(endAlpha);
                alphaAnimator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Drops the reference once the fade ends.
                        alphaAnimator = null;
                    }
                });
            }
        }
    }
}
