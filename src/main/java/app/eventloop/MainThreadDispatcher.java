/*
 * Runs lambdas on an Android Handler's thread and keeps a synchronized, insertion-ordered map from
 * each posted lambda to the Runnable given to the handler. postDeferred and postDelayed add
 * entries, and each Runnable removes its own entry before calling the lambda. postOnce uses the
 * map to take a pending post back out of the handler, and runPending drains the deferred entries
 * on the calling thread. The bound thread is the one that constructed the dispatcher.
 */
package app.eventloop;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.core.GlRunnable;
import rs.lib.mp.dispatch.Deferrer;
import rs.lib.mp.event.Signal;

public final class MainThreadDispatcher extends ThreadController {
    /**
     * Keyed by lambda, so posting the same lambda again replaces the stored Runnable but keeps its
     * first position in the order; postOnce then removes only the latest Runnable from the
     * handler.
     */
    private final Map<Function0<Unit>, Runnable> pending;
    private final Deferrer deferrer;
    private final Handler handler;

    public MainThreadDispatcher(Handler myHandler) {
        this.handler = myHandler;
        this.pending = Collections.synchronizedMap(new LinkedHashMap<>());
        this.deferrer = new Deferrer(this);
    }

    @Override
    public void addTicker(GlRunnable runnable) {
        PostedRunnable r = new PostedRunnable(runnable);
        this.handler.post((Runnable) r);
    }

    @Override
    public Signal<?> getDispatcher() {
        return null;
    }

    @Override
    public void postDeferred(final Function0<Unit> lambda) {
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                // The entry is dropped before the lambda runs, so runPending from inside it does
                // not run it again.
                MainThreadDispatcher.this.pending.remove(lambda);
                lambda.invoke();
            }
        };
        this.pending.put(lambda, runnable);
        this.handler.post(runnable);
    }

    @Override
    public void postOnce(Function0<Unit> lambda) {
        Object r = this.pending.remove(lambda);
        if (r != null) {
            this.handler.removeCallbacks((Runnable) r);
        }
    }

    @Override
    public void postAfterFrame(Function0<Unit> lambda) {
        // isPaused() is true on the bound thread or once disposed, and then the lambda runs right
        // away instead of being posted.
        if (isPaused()) {
            lambda.invoke();
        } else {
            postDeferred(lambda);
        }
    }

    @Override
    public void postDelayed(final Function0<Unit> lambda, long delayMs) {
        // The array lets the Runnable compare itself with the map entry, so it removes the entry
        // only when no later post of the same lambda has replaced it. The check runs under the
        // map's own lock, so get and remove happen together.
        final Runnable[] self = new Runnable[1];
        Runnable runnable = new DelayedRunnable(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                synchronized (MainThreadDispatcher.this.pending) {
                    if (MainThreadDispatcher.this.pending.get(lambda) == self[0]) {
                        MainThreadDispatcher.this.pending.remove(lambda);
                    }
                }
                return lambda.invoke();
            }
        });
        self[0] = runnable;
        this.pending.put(lambda, runnable);
        this.handler.postDelayed(runnable, delayMs);
    }

    /**
     * Runs now, on the calling thread, every postDeferred lambda still waiting in the handler, in
     * the order they were posted. Delayed ones keep their time.
     */
    public void runPending() {
        ArrayList<Runnable> posted;
        // The values are copied under the map's lock, because iterating a synchronized map needs
        // it and the lambdas run below may change the map.
        synchronized (this.pending) {
            posted = new ArrayList<>(this.pending.values());
        }
        for (Runnable r : posted) {
            // One that a lambda run here has already run, through a nested runPending, is skipped.
            if (r instanceof DelayedRunnable || !this.pending.containsValue(r)) continue;
            this.handler.removeCallbacks(r);
            r.run();
        }
    }

    public boolean isWorkerThread() {
        return !isMainThread();
    }

    @Override
    public Deferrer getDeferrer() {
        return this.deferrer;
    }

    public boolean isMainThread() {
        return getThread() == Thread.currentThread();
    }

    public boolean isThisThread() {
        return isMainThread();
    }
}
