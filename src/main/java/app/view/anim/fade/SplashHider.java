/*
 * Fades the view from its current alpha to 0 over 300 ms and then dispatches onFinish with a null
 * event; callers wait on that signal rather than on the view.
 */
package app.view.anim.fade;

import android.view.View;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * Fades the splash view out over the stage once the stage has drawn its first frame. onFinish is
 * dispatched on the main thread when the view is fully transparent.
 */
public class SplashHider {
    private static final long DURATION_MS = 300;

    public final Signal<Event> onFinish = new Signal<>();
    private final View view;

    public SplashHider(View view) {
        this.view = view;
    }

    public void start() {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction(() -> onFinish.dispatch(null));
    }
}
