/*
 * Base controller bound to the thread that constructs it. Thread checks compare the current thread
 * with that one and also pass once the controller is disposed; the disposed flag is read and
 * written under the object's lock. Two calendars are created lazily from the factory singletons on
 * first request and kept for later calls.
 */
package app.eventloop;

import app.core.DebugLog;
import kotlin.Lazy;
import kotlin.LazyKt;
import rs.lib.mp.dispatch.Controller;
import rs.lib.mp.time.NativeCalendar;

/**
 * Thread controller bound to the thread that created it.
 */
public abstract class ThreadController implements Controller {
    private final Thread thread;
    private final Lazy mainController;
    private final Lazy backgroundController;
    private boolean disposed = false;

    public ThreadController() {
        Thread current = Thread.currentThread();
        this.thread = current;
        this.mainController = LazyKt.lazy(MainControllerFactory.INSTANCE);
        this.backgroundController = LazyKt.lazy(BackgroundControllerFactory.INSTANCE);
    }

    public synchronized void markDisposed(boolean value) {
        disposed = true;
    }

    @Override
    public boolean isPaused() {
        // True on the bound thread or after dispose; EventLoop and MainThreadDispatcher use it to
        // run work at once instead of posting it.
        return isDisposed() || thread == Thread.currentThread();
    }

    @Override
    public synchronized boolean isDisposed() {
        return disposed;
    }

    public final Thread getThread() {
        return thread;
    }

    @Override
    public void cancelScheduled() {
        if (!isPaused()) {
            // Both threads are logged before the throw, so the offending caller shows in the log.
            DebugLog.logInfo("thread=" + thread + ", currentThread=" + Thread.currentThread());
            throw new IllegalThreadStateException("Unexpected thread");
        }
    }

    public final void assertThread() {
        if (!isPaused()) {
            throw new IllegalThreadStateException("Unexpected thread, thread=" + thread + ", currentThread=" + Thread.currentThread());
        }
    }

    @Override
    public NativeCalendar getCalendar() {
        return (NativeCalendar) mainController.getValue();
    }

    @Override
    public NativeCalendar getUtcCalendar() {
        return (NativeCalendar) backgroundController.getValue();
    }

    public final void verify() {
        assertThread();
    }
}
