/*
 * Delays a guide step's launch() until a timer ticks while the guide is unpaused, or runs it at
 * once when immediate is set. Before launch, the timer runs only while the guide is unpaused, and
 * touches on the surface restart it, so the step waits until the user stops interacting. log
 * collects lifecycle calls for the error messages.
 */
package yo.activity.guide;

import rs.lib.core.Debug2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

public abstract class TutorialStepController extends LandscapeGuideBase {
    private Timer timer;
    public boolean immediate;
    private boolean launched;

    private final Listener<Event> launchListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            // A tick while paused is ignored; a second launch through the timer throws with the
            // collected log.
            if (TutorialStepController.this.paused) return;
            if (launched) throw new IllegalStateException("Already launched, log...\n" + log);
            launched = true;
            launch();
        }
    };

    protected void launch() {
    }

    public TutorialStepController(GuideHost controller) {
        super(controller);
    }

    private Timer createTimer() {
        return new Timer(5000, 1);
    }

    /**
     * The local flag is true when no timer runs. If it already equals the guide's paused state,
     * nothing changes; otherwise an unpaused guide gets a new timer and a paused one loses it.
     * Example: starting unpaused with no timer gives true against false, so a timer starts;
     * pausing then gives false against true, so it stops.
     */
    private void updateTimer() {
        boolean paused = this.timer != null && this.timer.isRunning();
        paused = !paused;
        if (this.paused == paused) return;

        if (paused) {
            if (this.timer != null) {
                throw new IllegalStateException("myTimer is already created");
            }
            this.timer = createTimer();
            timer.getTickEvent().add(launchListener);
            this.timer.start();
            return;
        }

        if (this.timer == null) return;
        timer.getTickEvent().remove(launchListener);
        this.timer.stop();
        this.timer = null;
    }

    protected String log = "";

    @Override
    protected void onPaused() {
        log += "doPaused(), myTimer=" + timer + "\n";
        // After launch the timer is no longer managed here.
        if (launched) return;
        updateTimer();
    }

    @Override
    protected void onResumed() {
        log += "doResumed(), launched=" + launched + ", myTimer=" + timer + "\n";
        if (launched) return;
        updateTimer();
    }

    @Override
    protected void onFinish() {
        log += "doFinish(), myTimer=myTimer" + "\n";
        if (timer == null) return;
        timer.stop();
        timer.getTickEvent().remove(launchListener);
        timer = null;
    }

    @Override
    protected void onStart() {
        log += "doStart(), paused=" + paused + "\n";
        // immediate skips the timer entirely and marks the step launched, so later pause changes
        // and touches do nothing.
        if (immediate) {
            launched = true;
            launch(); // without timer
            return;
        }
        updateTimer();
    }

    @Override
    protected void onDispose() {
        super.onDispose();
    }

    @Override
    protected void onViewTouch() {
        log += "doViewTouch(), myTimer=" + timer + ", myIsLaunched=" + launched + ", paused=" + getMainActivity().isPaused() + "\n";
        // Each touch before launch resets and restarts the timer, pushing launch back; touches
        // while paused are ignored, and a missing timer throws only when tracing is on.
        if (launched || paused) return;
        if (timer == null) {
            if (Debug2.isTracing) {
                throw new RuntimeException("myTimer is null. this=" + this + ", myIsDisposing=" + disposing + ", myIsCancelled=" + cancelled + ", myIsRunning=" + running + "\nlog..." + log);
            }
            return;
        }
        timer.reset();
        timer.start();
    }
}
