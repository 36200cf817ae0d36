/*
 * Runnable that forwards run() to a GlRunnable, so MainThreadDispatcher.addTicker can post it to
 * an Android Handler.
 */
package app.eventloop;

import rs.lib.core.GlRunnable;

final class PostedRunnable implements Runnable {
    final GlRunnable runnable;

    @Override
    public final void run() {
        this.runnable.run();
    }

    PostedRunnable(GlRunnable runnable) {
        super();
        this.runnable = runnable;
    }
}
