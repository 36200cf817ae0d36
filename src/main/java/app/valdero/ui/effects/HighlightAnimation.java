/*
 * Pulses by chaining animations: while running is set, each scale step ends by starting the
 * opposite one, alternating between 1.15 and normal size every 600 ms.
 */
package app.valdero.ui.effects;

import android.view.View;
import android.view.ViewPropertyAnimator;

import app.events.Signal;
import rs.lib.mp.event.Event;

/**
 * Pulses a view (grows and shrinks it) until stopped, to draw the eye to it. stop lets the view
 * settle back to its size, then onFinishSignal is dispatched.
 */
public final class HighlightAnimation {
    private static final long PULSE_MS = 600;
    private static final float SCALE = 1.15f;

    public final Signal<Event> onFinishSignal = new Signal<>();
    private final View view;
    private boolean running;

    public HighlightAnimation(View view) {
        this.view = view;
    }

    public void start() {
        // A second start while running is ignored, so pulses never chain twice.
        if (running) {
            return;
        }
        running = true;
        pulse(true);
    }

    public void stop() {
        // Stopping when not running still dispatches the signal at once, so callers always receive
        // it.
        if (!running) {
            onFinishSignal.dispatch(null);
            return;
        }
        running = false;
        // Cancelling skips the pending end action, and running is already false, so no further
        // pulse starts; the view then eases back to scale 1 over 300 ms.
        view.animate().cancel();
        view.animate().scaleX(1f).scaleY(1f).setDuration(PULSE_MS / 2).withEndAction(() -> onFinishSignal.dispatch(null)).start();
    }

    private void pulse(boolean grow) {
        float scale = grow ? SCALE : 1f;
        ViewPropertyAnimator animator = view.animate().scaleX(scale).scaleY(scale).setDuration(PULSE_MS);
        animator.withEndAction(() -> {
            if (running) {
                pulse(!grow);
            }
        }).start();
    }
}
