package rs.lib.gl;

import app.eventloop.EventLoop;
import app.render.FrameRenderer;

/** Frame renderer whose GL work is run on the GL thread
 * of a GLWallpaperEngine.
 */
public class GLWallpaperRuntime extends FrameRenderer {

    /**
     * Each call makes a controller bound to this runtime's engine, so GL work runs on that
     * engine's GL thread. Work is dropped while the engine has no thread.
     */
    @Override
    protected EventLoop createGlThread() {
        return new RenderThreadController(this.engine);
    }

    public GLWallpaperRuntime(GLWallpaperService.GLWallpaperEngine engine, String androidId) {
        super(androidId);
        this.engine = engine;
    }

    private final GLWallpaperService.GLWallpaperEngine engine;

    @Override
    public void requestRender() {
        this.engine.requestRender();
    }
}
