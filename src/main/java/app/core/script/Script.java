package app.core.script;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * A piece of scripted behaviour: it runs from start() until it finishes by itself (finish()) or is
 * cancelled, may be paused and resumed (setPlay), and while running and playing is advanced by
 * tick(). Subclasses fill in the do* hooks. On finish or cancel it calls onFinishCallback and
 * dispatches onFinishSignal.
 */
public abstract class Script {
    public interface Callback {
        void onEvent(Script script);
    }

    public interface FinishCallback extends Callback {
    }

    public Callback onFinishCallback;
    public final Signal<Event> onFinishSignal = new Signal<Event>();

    protected boolean myIsRunning = false;
    protected boolean myIsPlay = true;
    private boolean cancelled = false;

    protected void doStart() {
    }

    protected void doFinish() {
    }

    protected void doCancel() {
    }

    protected void doPlay(boolean value) {
    }

    protected void doTick(long deltaMs) {
    }

    public void start() {
        if (myIsRunning) {
            throw new IllegalStateException("Script is already running, script=" + this);
        }
        cancelled = false;
        myIsRunning = true;
        doStart();
    }

    /**
     * Stops a running script; its finish listeners are told, and isCancelled() is then true.
     */
    public void cancel() {
        if (!myIsRunning) return;
        cancelled = true;
        doCancel();
        complete();
    }

    /**
     * Ends a running script normally.
     */
    public void finish() {
        if (!myIsRunning) return;
        doFinish();
        complete();
    }

    private void complete() {
        myIsRunning = false;
        if (onFinishCallback != null) onFinishCallback.onEvent(this);
        onFinishSignal.dispatch(new Event("finish"));
    }

    public void tick(long deltaMs) {
        if (!myIsRunning || !myIsPlay) return;
        doTick(deltaMs);
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        doPlay(value);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
