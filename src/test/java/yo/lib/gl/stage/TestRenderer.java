/*
 * Replaces FrameRenderer's GL thread with an EventLoop that only queues work: tickers and deferred
 * lambdas both go into one concurrent queue. pump then runs on the caller's thread and drains that
 * queue, lets the loop process its own queue, and finally draws one frame with onDrawFrame(null).
 * Nothing runs between pumps, so the test alone decides when frames happen.
 */
package yo.lib.gl.stage;

import java.util.concurrent.ConcurrentLinkedQueue;

import app.eventloop.EventLoop;
import app.render.FrameRenderer;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.core.GlRunnable;

/**
 * Renderer whose GL thread is the test's own thread: work posted to it, from any thread, waits
 * until pump() runs it, as the frames of a GL thread would.
 */
public final class TestRenderer extends FrameRenderer {
    /**
     * A concurrent queue, because work can be posted from any thread while the test thread drains
     * it.
     */
    private final ConcurrentLinkedQueue<Function0<Unit>> posted = new ConcurrentLinkedQueue<>();

    public TestRenderer() {
        super("test");
    }

    @Override
    protected EventLoop createGlThread() {
        return new EventLoop() {
            @Override
            public void addTicker(GlRunnable runnable) {
                // Each addTicker queues a single run of the runnable, so a ticker runs once on the
                // next pump and does not repeat on later pumps.
                posted.add(() -> {
                    runnable.run();
                    return Unit.INSTANCE;
                });
            }

            @Override
            public void postDeferred(Function0<Unit> lambda) {
                posted.add(lambda);
            }
        };
    }

    /**
     * Runs what was posted and what the loop has due, then draws a frame.
     */
    public void pump() {
        Function0<Unit> lambda;
        while ((lambda = posted.poll()) != null) lambda.invoke();
        // The loop's own queue is processed after the posted work and before the frame is drawn.
        getGlThread().processQueue();
        onDrawFrame(null);
    }
}
