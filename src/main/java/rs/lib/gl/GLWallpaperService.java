/*
 * Wallpaper engine that passes surface lifecycle, size and visibility callbacks to a GLThread,
 * which does all EGL work and drawing. setRenderer creates and starts that thread once, filling in
 * default config, context and surface factories. The surface callbacks, setRenderMode and
 * requestRender use the thread with no null check, so setRenderer must run first; onResume,
 * onPause, queueEvent and onDestroy do nothing without it. onSurfaceDestroyed and onDestroy block
 * until the GL thread has released its surface or ended.
 */
package rs.lib.gl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public abstract class GLWallpaperService extends WallpaperService {

    public class GLWallpaperEngine extends WallpaperService.Engine {

        public void setRenderer(GLSurfaceView.Renderer renderer) {
            // Debug flags are read here by the default config chooser and the thread, so
            // setDebugFlags must come first; a second call throws.
            this.checkNotStarted();
            if (this.configChooser == null) {
                this.configChooser = new EglConfigChooser.Rgb888ConfigChooser(false, this.debugFlags);
            }

            if (this.contextFactory == null) {
                this.contextFactory = new DefaultContextFactory();
            }

            if (this.surfaceFactory == null) {
                this.surfaceFactory = new DefaultSurfaceFactory();
            }

            this.glThread = new GLThread(renderer, this.configChooser, this.contextFactory, this.surfaceFactory, this.glWrapper, this.debugFlags);
            this.glThread.start();
        }

        private void checkNotStarted() {
            if (this.glThread != null) {
                throw new IllegalStateException("setRenderer has already been called for this instance.");
            }
        }

        public void setDebugFlags(int debugFlags) {
            // Throws once the thread exists, since the flags have already been passed to it.
            this.checkNotStarted();
            this.debugFlags = debugFlags;
        }

        public void setRenderMode(int renderMode) {
            this.glThread.setRenderMode(renderMode);
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (this.glThread == null) {
                return;
            }

            // Blocks until the GL thread has finished, which releases its EGL surface and session.
            this.glThread.requestExitAndWait();
        }

        public void onFrameHint(int frame) {
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // The size goes to the thread before the superclass call, so the next frame recreates
            // the EGL surface with it.
            this.glThread.onSizeChanged(width, height);
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            this.glThread.setSurface(holder);
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Blocks until the GL thread has destroyed its EGL surface, or has ended, before the
            // superclass sees the surface go away.
            this.glThread.releaseSurface();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // A hidden wallpaper stops drawing but still runs queued events.
            if (visible) {
                this.onResume();
            } else {
                this.onPause();
            }
            super.onVisibilityChanged(visible);
        }

        public void requestRender() {
            this.glThread.requestRender();

        }

        public void onResume() {
            if (this.glThread == null) {
                return;
            }
            this.glThread.onResume();
        }

        public void onPause() {
            if (this.glThread == null) {
                return;
            }
            this.glThread.onPause();
        }

        public void queueEvent(Runnable r) {
            if (this.glThread == null) {
                return;
            }
            this.glThread.queueEvent(r);
        }

        public GLWallpaperEngine() {
            super();
        }

        private GLThread glThread;

        private int debugFlags = 0;

        private ConfigChooser configChooser;

        private EglContextFactory contextFactory;

        private EglSurfaceFactory surfaceFactory;

        private GLWrapper glWrapper;
    }
}
