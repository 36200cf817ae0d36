/*
 * Adapts EventLoop calls to a GLWallpaperEngine: runnables and Kotlin lambdas are wrapped as
 * Runnables and queued on the engine's GL thread, and render requests are passed on. Once dispose
 * drops the engine, the other calls return without doing anything.
 */
package rs.lib.gl;

import app.core.DebugLog;
import app.eventloop.EventLoop;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import rs.lib.core.GlRunnable;

public final class RenderThreadController extends EventLoop {


    public RenderThreadController(GLWallpaperService.GLWallpaperEngine engine) {
        super();
        this.engine = engine;
    }

    @Override
    public void addTicker(GlRunnable runnable) {
        if (this.engine == null) return;
        // The GlRunnable is wrapped into a Function0 and back into a Runnable, then queued once.
        var event = new InvokeRunnable(new RunnableLambda(runnable));
        this.engine.queueEvent(event);
    }

    @Override
    public void postDeferred(Function0<Unit> lambda) {
        if (this.engine == null) return;
        var runnable = new FunctionRunnable(lambda);
        this.engine.queueEvent(runnable);
    }

    @Override
    public void requestRender() {
        if (this.engine == null) return;
        this.engine.requestRender();
    }

    @Override
    public void dispose() {
        DebugLog.logInfo("GLWallpaperEngineThreadController.dispose()");
        this.engine = (GLWallpaperService.GLWallpaperEngine)null;
        super.dispose();
    }

    private GLWallpaperService.GLWallpaperEngine engine = null;
}
