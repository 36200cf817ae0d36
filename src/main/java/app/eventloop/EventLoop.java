/*
 * Keeps delayed callbacks for the thread that created the loop in two parallel lists sorted by due
 * time, so the head is the next one due. postDelayed inserts, postOnce removes matching entries
 * and processQueue, on the loop thread, runs every due entry and then fires the wake signal. The
 * constructor registers the loop with ControllerRegistry under its thread, and dispose unregisters
 * it.
 */
package app.eventloop;

import java.util.ArrayList;

import app.core.DebugLog;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.dispatch.Deferrer;
import rs.lib.mp.event.Signal;

/**
 * Thread controller with its own queue of delayed callbacks.
 * processQueue() runs the due ones on the controller's thread.
 * */
public abstract class EventLoop extends ThreadController {

    private final Deferrer deferrer = new Deferrer(this);
    private final Signal<?> wakeSignal = new Signal<Object>();
    /**
     * callbacks[i] is due at eventTimes[i]; both lists become null after dispose().
     */
    private ArrayList<Function0<Unit>> callbacks = new ArrayList<Function0<Unit>>();
    private ArrayList<Long> eventTimes = new ArrayList<Long>();

    public EventLoop() {
        ControllerRegistry.register(this, this.getThread());
    }

    @Override
    public Signal<?> getDispatcher() {
        return wakeSignal;
    }

    @Override
    public Deferrer getDeferrer() {
        return deferrer;
    }

    @Override
    public void postDelayed(Function0<Unit> lambda, long millis) {
        if (isDisposed()) return;
        if (Thread.currentThread() != getThread() && !isDisposed()) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }

        long time = System.currentTimeMillis();
        time += millis;

        // Takes the first entry due strictly later, so equal times keep posting order: with times
        // [100, 200, 200, 300] a new 200 goes to index 3; with none later it is appended.
        int index = -1;
        for (int i = 0, n = eventTimes.size(); i < n; i++) {
            if (time < eventTimes.get(i)) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            index = eventTimes.size();
        }

        callbacks.add(index, lambda);
        eventTimes.add(index, time);
    }

    public void dispose() {
        getDeferrer().dispose();
        eventTimes.clear();
        eventTimes = null;
        callbacks.clear();
        callbacks = null;
        ControllerRegistry.unregister(getThread());
    }

    public void processQueue() {
        if (Thread.currentThread() != getThread()) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }

        while (true) {
           // eventTimes is rechecked on each pass because a callback may call dispose(); a
           // zero-delay post made from inside a callback runs in this same call.
           if (eventTimes != null && eventTimes.size() != 0 && eventTimes.get(0) <= System.currentTimeMillis()) {
                eventTimes.remove(0);
                Function0<Unit> r = callbacks.remove(0);
                r.invoke();
              }
            else {
                break;
            }
        }

        // The wake signal fires once per call, even when nothing was due.
        getDispatcher().dispatch(null);
    }

    @Override
    public void postAfterFrame(Function0<Unit> lambda) {
        // A disposed loop, or a call where isPaused() holds (which includes the loop's own
        // thread), runs the lambda at once; otherwise it goes to postDeferred.
        if (isDisposed()) {
            lambda.invoke();
            return;
        }
        if (isPaused()) {
            lambda.invoke();
            return;
        }
        postDeferred(lambda);
    }

    @Override
    public void postOnce(Function0<Unit> lambda) {
        if (callbacks == null) return;

        if (Thread.currentThread() != getThread() && !isDisposed()) {
            throw new RuntimeException("Bad thread, thread=" + Thread.currentThread());
        }

        int found = 0;
        // indexOf uses equals, so each equal entry is removed; the 1000-round cap ends the loop
        // and logs when it is reached.
        for (int i = 0; i < 1000; i++) {
            int index = callbacks.indexOf(lambda);
            if (index == -1) {
                return;
            }
            callbacks.remove(index);
            eventTimes.remove(index);
            found++;
        }

        if (found == 1000) {
            DebugLog.logSevere("removeCallbacks(), semms like an infinite loop");
        }
    }

    private app.render.FrameRenderer renderer;

    @Override
    public app.render.FrameRenderer getRenderer() {
        return renderer;
    }

    /**
     * Set by the renderer that created this loop for its GL thread.
     */
    public void setRenderer(app.render.FrameRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * The loop of the GL thread is the loop itself.
     */
    public EventLoop getGlThread() {
        return this;
    }

    /**
     * Asks for a frame to be drawn; only the loop of a GL surface thread has one to draw.
     */
    public void requestRender() {
    }
}
