/*
 * Runs the first tutorial step. After a 5000 ms timer tick, or at once when startImmediately is
 * set, it launches the menu guide on the app thread, and when that guide reports fully finished it
 * stores the tutorial-complete flag and applies the options. While running, it also listens for
 * option changes and finishes whenever that flag is set. Pausing stops the timer, and resuming
 * restarts it from zero unless the menu guide was already launched.
 */
package yo.activity.guide;


import app.core.DebugLog;
import app.core.SystemContext;
import app.main.AppController;

import rs.lib.core.Analytics2;
import rs.lib.core.Log2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

import yo.host.options.GeneralOptions;
import yo.lib.model.repository.Options;

public class SwipeTutorialGuide extends LandscapeGuideBase {

    /**
     * Set when the menu guide is launched, so onResumed no longer restarts the timer.
     */
    private boolean isCompleted;
    /**
     * Non-null once dispose has happened.
     */
    private Exception lastDisposeException;
    /**
     * Constructing a second guide while one is live throws; onDispose clears this field.
     */
    private static SwipeTutorialGuide instance;

    public boolean startImmediately = false;
    private Timer timer;

    private Listener<Event> onOptionsChanged = (Event event) -> {
        // Finishes on any option change once the tutorial-complete flag is set, for example after
        // onTutorialFinish stores it.
        if (GeneralOptions.isTutorialComplete() && this.running) {
            finish();
        }
    };
    private final Listener<Event> onTimerTick = e -> {
        finishTutorial();
    };
    private Listener<Event> onTutorialFinish = (Event event) -> {
        AppController app = getApp();
        TutorialTimeSwipeController controller = app.getLandscapeController().getMenuGuide();
        DebugLog.logInfo("onTimeSwipeTutorialFinish(), complete=" + controller.isFinished());

        // Only a fully finished menu guide marks the tutorial complete, and the write runs on the
        // main thread.
        if (controller.isFinished()) {
            SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                GeneralOptions.setTutorialComplete(true);
                Options options = Options.getWrite();
                options.apply();
                return null;
            });
        }
    };

    public SwipeTutorialGuide(GuideHost controller) {
        super(controller);
        this.timer = new Timer(5000, 1);
        this.timer.getTickEvent().add(this.onTimerTick);
        if (instance != null) {
            throw new IllegalStateException("ourInstance is not null, log...\n" + DebugLog.logBuffer);
        }

        instance = this;
    }

    private void finishTutorial() {
        isCompleted = true;

        AppController app = contextProvider.getFragment().getViewController();
        // Throws on the calling thread before anything is posted.
        if (app.tutorialTask == null) {
            throw new RuntimeException("myApp.tutorialAtlasTask is null");
        }

        getApp().getThreadController().post(() -> {
            if (isActivityInvalid()) {
                return null;
            }
            TutorialTimeSwipeController tutorial = getApp().getLandscapeController().getMenuGuide();
            tutorial.finished.add(this.onTutorialFinish);
            tutorial.start();
            return null;
        });
    }

    @Override
    protected void onDispose() {
        instance = null;
        // A second dispose throws with the stack trace captured by the first, so both call sites
        // appear.
        if (lastDisposeException != null) {
            throw new RuntimeException("second dispose\nlastDisposeException...\n" + Log2.stackTraceOf(lastDisposeException));
        }
        this.timer.stop();
        this.timer.getTickEvent().removeListener(this.onTimerTick);
        this.timer = null;
        lastDisposeException = new Exception();
    }

    @Override
    protected void onFinish() {
        Analytics2.trackEvent("tutorial_complete", null);
        Options read = Options.getRead();
        read.onChange.removeListener(this.onOptionsChanged);
        // Stops the timer so a pending tick cannot launch the menu guide after the step has
        // finished.
        this.timer.stop();
    }

    /**
     * Stop a timer.
     */
    @Override
    protected void onPaused() {
        this.timer.stop();
    }

    @Override
    protected void onResumed() {
        if (this.isCompleted) {
            return;
        }
        this.timer.reset();
        this.timer.start();
    }

    @Override
    protected void onStart() {
        Analytics2.trackEvent("tutorial_begin", null);
        Options read = Options.getRead();
        read.onChange.add(this.onOptionsChanged);
        // Without startImmediately, the timer starts here only when the step is not paused;
        // otherwise onResumed starts it.
        if (this.startImmediately) {
            finishTutorial();
        } else if (!this.paused) {
            this.timer.start();
        }
    }
}
