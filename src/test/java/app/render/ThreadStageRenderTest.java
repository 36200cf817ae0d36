/*
 * Drives the renderer's surface and frame callbacks on one executor thread, builds a stage of
 * interactive buttons on that same thread, then checks what the renderer and stage report. Every
 * renderer call and stage change goes through onGlThread, so all of them run in order on a single
 * thread. The assertions read the stage the renderer holds, its size, the quad count of the last
 * frame, and which button listeners fired, in the order recorded in touched.
 */
package app.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.gl.GlSurfaceRenderer;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.time.TimerTest;

/**
 * The renderer's callbacks are driven from one thread, as a GLSurfaceView's GL thread would; GL
 * calls do nothing here, while the scene graph, the batching and touch dispatch run for real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThreadStageRenderTest {
    /**
     * A single-thread executor runs submitted work one task at a time, in submission order, always
     * on the same thread.
     */
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();
    private GlSurfaceRenderer renderer;
    /**
     * The button listeners append names here. JUnit makes a new instance for each test, so the
     * list starts empty every time.
     */
    private final List<String> touched = new ArrayList<>();

    @Before
    public void setUp() {
        TimerTest.initSystem();
        renderer = new GlSurfaceRenderer(new GLSurfaceView(RuntimeEnvironment.getApplication()), "test");
    }

    @After
    public void tearDown() {
        // shutdownNow ends the executor's thread so it does not outlive the test.
        glThread.shutdownNow();
    }

    private <T> T onGlThread(Callable<T> work) throws Exception {
        // get blocks until the work is done and rethrows its failure wrapped in an
        // ExecutionException, so an assertion error or exception on the executor thread fails the
        // test.
        return glThread.submit(work).get();
    }

    /**
     * Each button's hit rectangle spans x to x+100 and 0 to 100. With x at 0, "left" covers
     * 0..100; with x at 200, "right" covers 200..300. Its 100×100 face sprite is the only thing in
     * it expected to be drawn.
     */
    private DisplayObjectContainer button(String name, float x) {
        DisplayObjectContainer button = new DisplayObjectContainer();
        button.name = name;
        button.setX(x);
        button.setInteractive(true);
        button.setHitRect(new Rectangle(0f, 0f, 100f, 100f));
        BitmapSprite face = new BitmapSprite();
        face.setWidth(100f);
        face.setHeight(100f);
        button.addChild(face);
        button.getOnMotion().add(e -> touched.add(name));
        return button;
    }

    @Test
    public void drawsTheTreeAndSendsATouchToTheChildUnderIt() throws Exception {
        ThreadStage stage = onGlThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 400, 300);
            ThreadStage s = ThreadStage.Companion.getInstance();
            s.addChild(button("left", 0f));
            s.addChild(button("right", 200f));
            renderer.onDrawFrame(null);
            return s;
        });
        assertSame(stage, renderer.stage);
        // The stage was fetched on the executor thread, and on the test thread current() is
        // expected to be null, so the stage is bound to the thread that made it.
        assertNull(ThreadStage.current());
        assertEquals(400, stage.getWidth());
        assertEquals(300, renderer.getHeight());
        // Two quads, one for each button's face. The containers are expected to draw nothing
        // themselves.
        assertEquals(2, (int) onGlThread(() -> {
            renderer.onDrawFrame(null);
            return renderer.getQuadCount();
        }));

        long t = SystemClock.uptimeMillis();
        onGlThread(() -> {
            // The down at (250, 50) is inside "right" (200..300). The up at (20, 50) is inside
            // "left" (0..100).
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250f, 50f, 0), t);
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 20f, 50f, 0), t + 10);
            return null;
        });
        // The up lands over "left", but the pointer was captured by "right" on the way down.
        assertEquals(List.of("right", "right"), touched);
    }

    @Test
    public void aTouchOnNoChildReachesNoChild() throws Exception {
        ThreadStage stage = onGlThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 400, 300);
            ThreadStage s = ThreadStage.Companion.getInstance();
            s.addChild(button("left", 0f));
            s.addChild(button("right", 200f));
            return s;
        });
        long t = SystemClock.uptimeMillis();
        onGlThread(() -> {
            // x 150 falls in the gap between the buttons (100..200), and y 200 is below their
            // 100-pixel height.
            stage.dispatchMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150f, 200f, 0), t);
            return null;
        });
        assertTrue(touched.isEmpty());
    }

    @Test
    public void aSpriteAndItsChildAreEachDrawnOnce() throws Exception {
        // The texture sprite and its child make two quads. Drawing two frames still gives 2, so
        // the count is expected to cover only the last frame.
        assertEquals(2, (int) onGlThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 400, 300);
            BaseTexture texture = new FramebufferTexture(renderer.getTextureManager(), 64, 64);
            TextureSprite sprite = new TextureSprite(new TextureRegion(texture, new Rectangle(0f, 0f, 64f, 64f)));
            BitmapSprite child = new BitmapSprite();
            child.setWidth(10f);
            child.setHeight(10f);
            sprite.addChild(child);
            ThreadStage.Companion.getInstance().addChild(sprite);
            renderer.onDrawFrame(null);
            renderer.onDrawFrame(null);
            return renderer.getQuadCount();
        }));
    }
}
