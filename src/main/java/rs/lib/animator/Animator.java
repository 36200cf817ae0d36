/*
 * Plays a time-based animation. start() takes start values through doStart, applies fraction 0 and
 * starts a 16 ms timer. Each tick calls onFrame, which turns elapsed time into a fraction and
 * passes it, after the interpolator, to the subclass's applyFraction. Reaching fraction 1, end()
 * and cancel() all clear the running flag before listeners hear of it. dispatch copies the
 * listener list, so callbacks may restart the animation or change the listeners.
 */
package rs.lib.animator;

import android.animation.TimeInterpolator;

import java.util.ArrayList;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

/**
 * Runs over its duration on the thread that starts it, driven by a frame timer of that thread's
 * controller, and tells its listeners of start, end and cancel. Subclasses apply each
 * (interpolated) fraction.
 */
public abstract class Animator {
    /**
     * Tick interval in milliseconds, about 62 ticks a second.
     */
    private static final long FRAME_MS = 16;

    private final ArrayList<AnimationListener> listeners = new ArrayList<>();
    private long duration = 300;
    private TimeInterpolator interpolator;
    private Timer timer;
    private long startTime;
    private boolean running = false;

    /**
     * Kept in a field so that dispose() can remove the same instance from the timer's tick event.
     */
    private final Listener<Event> tickListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            onFrame();
        }
    };

    protected abstract void applyFraction(float fraction);

    /**
     * Called at start, before the first frame, to take start values.
     */
    protected void doStart() {
    }

    public void setDuration(long value) {
        duration = value;
    }

    public long getDuration() {
        return duration;
    }

    public void setInterpolator(TimeInterpolator value) {
        interpolator = value;
    }

    public void addListener(AnimationListener listener) {
        listeners.add(listener);
    }

    public void removeListener(AnimationListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPlaying() {
        return running;
    }

    /**
     * A running animation starts over from the current values.
     */
    public void start() {
        // Restarting stops the old run without telling listeners of cancel or end. doStart then
        // reads the current values as the new start.
        if (running) stopTimer();
        running = true;
        startTime = System.currentTimeMillis();
        doStart();
        dispatch("start");
        // A zero or negative duration finishes at once: listeners hear start and then end, and no
        // timer is created.
        if (duration <= 0) {
            finishAt(1);
            return;
        }
        // Fraction 0 is applied at once, so the target holds its start values before the first
        // tick.
        applyFraction(interpolate(0));
        // The timer is made once and reused by later starts; only dispose() drops it.
        if (timer == null) {
            timer = new Timer(FRAME_MS);
            timer.getTickEvent().add2(tickListener);
        }
        timer.start();
    }

    public void play() {
        start();
    }

    /**
     * Stops where it is; listeners get cancel, then end.
     */
    public void cancel() {
        if (!running) return;
        running = false;
        stopTimer();
        dispatch("cancel");
        dispatch("end");
    }

    /**
     * Jumps to the end values and finishes.
     */
    public void end() {
        if (!running) return;
        finishAt(1);
    }

    public void dispose() {
        running = false;
        if (timer != null) {
            timer.getTickEvent().remove2(tickListener);
            timer.stop();
            timer = null;
        }
        listeners.clear();
    }

    private void onFrame() {
        if (!running) return;
        // Elapsed time over duration: 150 ms into a 300 ms run gives 0.5. The fraction is not
        // clamped, so a late tick can give more than 1.
        float fraction = (System.currentTimeMillis() - startTime) / (float) duration;
        // Any fraction at or past 1 finishes with exactly 1, so the end values are reached even
        // when ticks overshoot.
        if (fraction >= 1) {
            finishAt(1);
            return;
        }
        applyFraction(interpolate(fraction));
    }

    private void finishAt(float fraction) {
        stopTimer();
        applyFraction(interpolate(fraction));
        // The flag is cleared before end is dispatched, so an end listener sees isRunning() as
        // false and may call start() again.
        running = false;
        dispatch("end");
    }

    private float interpolate(float fraction) {
        return interpolator != null ? interpolator.getInterpolation(fraction) : fraction;
    }

    private void stopTimer() {
        if (timer != null) timer.stop();
    }

    private void dispatch(String type) {
        AnimationEvent e = new AnimationEvent(type, this);
        // A copy, so a listener may remove itself or others while being told.
        for (AnimationListener listener : new ArrayList<>(listeners)) {
            switch (type) {
                case "start":
                    listener.onAnimationStart(e);
                    break;
                case "cancel":
                    listener.onAnimationCancel(e);
                    break;
                // Every type other than start and cancel, end included, goes to onAnimationEnd.
                default:
                    listener.onAnimationEnd(e);
                    break;
            }
        }
    }
}
