package app.core.script;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.event.Signal;
import rs.lib.time.Ticker;

/**
 * A piece of scripted behaviour: it runs from start() until it finishes by itself (finish()) or is
 * cancelled, may be paused and resumed (setPlay), and while running and playing is advanced by
 * tick(), either by its owner or by the ticker given to setTicker(). Subclasses fill in the do*
 * hooks; doFinish() runs on cancel too, after doCancel(), so it can check isCancelled(). On finish
 * or cancel it calls onFinishCallback and dispatches a ScriptEvent on onFinishSignal.
 * A script may run one sub-script at a time (runSubScript): the sub-script is ticked, paused and
 * cancelled with its parent.
 */
public abstract class Script {
    public interface Callback {
        void onEvent(Script script);
    }

    public interface FinishCallback extends Callback {
    }

    /**
     * The event of onStartSignal and onFinishSignal; script and target are the script itself.
     */
    public static class ScriptEvent extends Event {
        public final Script script;
        public final Script target;

        public ScriptEvent(String type, Script script) {
            super(type);
            this.script = script;
            this.target = script;
            setTarget(script);
        }
    }

    public Callback onFinishCallback;
    public final Signal<Event> onStartSignal = new Signal<Event>();
    public final Signal<Event> onFinishSignal = new Signal<Event>();

    protected boolean myIsRunning = false;
    protected boolean myIsPlay = true;
    protected boolean myIsCancelled = false;
    private boolean complete = false;
    private boolean finishing = false;
    private Script subScript;
    private Ticker ticker;
    private final Listener<Event> onTickerTick = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            tick(ticker.frameDelta);
        }
    };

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
        myIsCancelled = false;
        complete = false;
        myIsRunning = true;
        validateTicker();
        onStartSignal.dispatch(new ScriptEvent("start", this));
        doStart();
    }

    /**
     * Stops a running script; its finish listeners are told, and isCancelled() is then true.
     */
    public void cancel() {
        if (!myIsRunning || finishing) return;
        finishing = true;
        myIsCancelled = true;
        cancelSubScript();
        doCancel();
        doFinish();
        complete();
    }

    /**
     * Ends a running script normally.
     */
    public void finish() {
        if (!myIsRunning || finishing) return;
        finishing = true;
        cancelSubScript();
        doFinish();
        complete();
    }

    private void complete() {
        myIsRunning = false;
        finishing = false;
        complete = !myIsCancelled;
        validateTicker();
        if (onFinishCallback != null) onFinishCallback.onEvent(this);
        onFinishSignal.dispatch(new ScriptEvent("finish", this));
    }

    public void tick(long deltaMs) {
        if (!myIsRunning || !myIsPlay) return;
        doTick(deltaMs);
        if (subScript != null) subScript.tick(deltaMs);
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        validateTicker();
        doPlay(value);
        if (subScript != null) subScript.setPlay(value);
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    public boolean isCancelled() {
        return myIsCancelled;
    }

    /**
     * True once the script has finished by itself, not cancelled; cleared by the next start().
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * The script ticks itself with this ticker's frame time while it runs and plays.
     */
    public void setTicker(Ticker value) {
        if (ticker == value) return;
        if (ticker != null) ticker.onTick.removeListener(onTickerTick);
        ticker = value;
        validateTicker();
    }

    public Ticker getTicker() {
        return ticker;
    }

    private void validateTicker() {
        if (ticker == null) return;
        boolean listening = ticker.onTick.hasListener(onTickerTick);
        boolean listen = myIsRunning && myIsPlay;
        if (listen == listening) return;
        if (listen) {
            ticker.onTick.add(onTickerTick);
        } else {
            ticker.onTick.removeListener(onTickerTick);
        }
    }

    public Script getSubScript() {
        return subScript;
    }

    protected void runSubScript(Script script) {
        runSubScript(script, null);
    }

    /**
     * Cancels the running sub-script, if any, then starts this one with the parent's play state;
     * when it finishes or is cancelled, callback (if not null) is called with it, unless this
     * script is itself ending.
     */
    protected void runSubScript(final Script script, final Callback callback) {
        cancelSubScript();
        subScript = script;
        script.onFinishSignal.addOnce(new Listener<Event>() {
            @Override
            public void onEvent(Event e) {
                if (subScript == script) subScript = null;
                if (callback != null && !finishing) callback.onEvent(script);
            }
        });
        script.setPlay(myIsPlay);
        script.start();
    }

    private void cancelSubScript() {
        Script script = subScript;
        if (script == null) return;
        subScript = null;
        script.cancel();
    }
}
