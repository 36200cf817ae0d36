/*
 * Defines the lifecycle every guide follows: start() subscribes listeners to activity pause and
 * resume, landscape readiness, native window signals and surface touches; finish() removes them,
 * runs the subclass hooks, tells the GuideHost and fires finishedEvent; dispose() releases the
 * guide. Subclasses override the empty hooks instead of these lifecycle methods.
 */
package yo.activity.guide;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;

import app.main.AppController;
import app.controller.AppViewController;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.activity.MainActivity;
import yo.activity.MainFragment;

/**
 * Base of landscape guides.
 * Controls guide pause/resume. Guide is paused while the activity is paused, a game is running or a native window is open.
 */
public class LandscapeGuideBase {
    protected boolean running;
    protected boolean cancelled;
    protected boolean disposing;

    /**
     * Five signals feed updatePause, which recomputes shouldPause and calls onPaused or onResumed
     * only when the value changes.
     */
    private Listener<Event> onPausedListener = e -> updatePause();
    private Listener<Event> onResumedListener = e -> updatePause();
    private Listener<Event> onStateListener = e -> updatePause();
    private Listener<Event> onVisibilityListener = e -> updatePause();
    private Listener<Event> onStatusListener = e -> updatePause();
    /**
     * Surface touches go to onViewTouch.
     */
    private Listener<Event> onTimeListener = e -> onViewTouch();

    public Signal<LandscapeGuideBase> finishedEvent = new Signal<LandscapeGuideBase>();
    protected boolean paused = false;
    protected final GuideHost controller;

    public LandscapeGuideBase(GuideHost controller) {
        this.controller = controller;
        this.contextProvider = controller;
    }

    protected void onPaused() {
    }

    protected void onResumed() {
    }

    protected void onFinish() {
    }

    protected void onStart() {
    }

    protected void onDispose() {
    }

    protected void onViewTouch() {
    }

    private boolean shouldPause() {
        AppViewController landscapeController = getApp().getLandscapeController();
        return getMainActivity().isPaused() || landscapeController.hasGame() || getApp().hasNativeWindows();
    }

    private void updatePause() {
        boolean paused = shouldPause();
        if (this.paused == paused) return;
        this.paused = paused;

        if (paused) {
            this.onPaused();
            return;
        }
        this.onResumed();
    }

    /**
     * cancelled is set before finish() so finishedEvent listeners can tell a cancellation from
     * normal completion. If the guide is not running, finish() only records an error.
     */
    public void cancel() {
        this.cancelled = true;
        this.finish();
    }

    /**
     * Re-entry is blocked by disposing: a running guide is cancelled, its finish() calls dispose()
     * again and returns early, so onDispose runs once.
     */
    public final void dispose() {
        if (disposing) return;
        disposing = true;
        if (running) cancel();
        this.onDispose();
    }

    /**
     * Calling this when not running only records an exception, which keeps a second finish from
     * firing hooks and listeners twice.
     */
    public void finish() {
        if (!running) {
            ErrorLogger.setStringKey("this", this.toString());
            ErrorLogger.recordException(new IllegalStateException("Guide was finished, skipped"));
            return;
        }
        AppController app = getApp();
        if (app == null) {
            ErrorLogger.recordException(new IllegalStateException("app is null, skipped"));
            return;
        }
        AppViewController landscapeController = app.getLandscapeController();
        // running is cleared before any hook or listener runs, so a nested finish() or cancel()
        // from them takes the not-running path.
        this.running = false;
        getMainActivity().pauseBus.remove(this.onPausedListener);
        getMainActivity().resumeBus.remove(this.onResumedListener);
        getActivityController().getViewController().getStageHolder().surfaceView.touchEvents.remove(this.onTimeListener);
        landscapeController.readyEvent.remove(this.onStateListener);
        getApp().nativeWindowOpenSignal.remove(this.onVisibilityListener);
        getApp().nativeWindowClosedSignal.remove(this.onStatusListener);
        this.onFinish();
        this.stopped = true;
        this.onStop();
        // The host is told before finishedEvent fires, so listeners that start the next guide do
        // not cancel this already finished one.
        controller.onGuideFinished(this);

        finishedEvent.dispatch(this);

        // Listeners may have disposed this guide already; dispose() then returns at once.
        this.dispose();
    }

    protected AppController getApp() {
        return this.getActivityController().getViewController();
    }

    protected MainActivity getMainActivity() {
        return this.getActivityController().getMainActivity();
    }

    protected MainFragment getActivityController() {
        return this.controller.getFragment();
    }

    /**
     * Posts finish() to the main thread, skipping it if the guide is being disposed or the app is
     * gone by then.
     */
    protected void glFinish() {
        SystemContext.getInstance().mainThreadDispatcher.post(() -> {
            if (this.disposing) return null;
            if (this.getApp() == null) {
                DebugLog.analyticsAssertLabeled("Guide.glFinish(), app is null, skipped", "this=" + this);
                return null;
            }
            this.finish();
            return null;
        });
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    protected boolean isActivityInvalid() {
        return getActivityController().isInvalid();
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * running is set before subscribing, and paused is computed before onStart so subclasses see
     * the actual pause state when they start.
     */
    public final void start() {
        AppViewController landscapeController = getApp().getLandscapeController();
        this.running = true;
        getMainActivity().pauseBus.add(this.onPausedListener);
        getMainActivity().resumeBus.add(this.onResumedListener);
        getActivityController().getViewController().getStageHolder().surfaceView.touchEvents.add(this.onTimeListener);
        landscapeController.readyEvent.add(this.onStateListener);
        getApp().nativeWindowOpenSignal.add(this.onVisibilityListener);
        getApp().nativeWindowClosedSignal.add(this.onStatusListener);
        this.paused = this.shouldPause();
        this.onStart();
    }

    /**
     * The host under the name that the guides use for their activity and context.
     */
    protected final GuideHost contextProvider;

    /**
     * Set once the guide has finished; onStop runs right after.
     */
    protected boolean stopped;

    protected void onStop() {
    }

    protected android.content.Context getContext() {
        return getActivityController().getActivity();
    }
}
