/*
 * Tests layout containers, skin handlers, HUD-aware skins and context restoration on a stage whose
 * renderer callbacks all run on one single-thread executor. setUp builds a GLSurfaceView whose
 * queueEvent forwards to that executor and creates the renderer. Still on that thread, it then
 * delivers surface-created and a 400 by 300 size change before reading the ThreadStage instance.
 * Each test does its stage work inside onGlThread and returns plain values. The assertions run on
 * the JUnit thread, and display objects are only touched on the executor.
 */
package rs.lib.gl.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.render.BitmapSprite;
import app.render.ThreadStage;
import rs.lib.gl.GlSurfaceRenderer;
import rs.lib.gl.swipe.layout.FrameLayout2;
import rs.lib.gl.swipe.layout.LinearCellLayout;
import rs.lib.mp.time.TimerTest;

/**
 * UI controls on a stage whose renderer is driven from one thread, as its GL thread would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ControlLayoutTest {
    /**
     * The single worker plays the part of the GL thread. All stage and renderer work is submitted
     * here, so it stays on the thread where the stage was obtained.
     */
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();
    private GlSurfaceRenderer renderer;
    private ThreadStage stage;

    /**
     * A skin set that gives every control its skin by class name, as the app's skins do.
     */
    private static class Skins extends HandlerRegistry {
        /**
         * Names of the controls passed to the handler, in call order. It is written on the
         * executor and read only after onGlThread's get has returned.
         */
        final List<String> styled = new ArrayList<>();

        Skins() {
            // The handler is registered against UiControl.class. The first test expects it to have
            // been called for both boxes.
            addHandler(new Handler() {
                @Override
                public void handle(UiControl control) {
                    styled.add(control.name);
                }
            }, UiControl.class, null);
        }

        @Override
        protected void onDispose() {
        }

        @Override
        public void execute() {
        }
    }

    @Before
    public void setUp() throws Exception {
        TimerTest.initSystem();
        // The view's queued events run on the test's GL thread, as a surface view's GL thread runs them.
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication()) {
            @Override
            public void queueEvent(Runnable r) {
                glThread.execute(r);
            }
        };
        renderer = new GlSurfaceRenderer(view, "test");
        // Surface creation and the first size change arrive in the order a GL thread delivers
        // them, before the stage singleton is read.
        stage = onGlThread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 400, 300);
            return ThreadStage.Companion.getInstance();
        });
    }

    @After
    public void tearDown() {
        // Stops the worker after each test and drops any tasks still queued.
        glThread.shutdownNow();
    }

    private <T> T onGlThread(Callable<T> work) throws Exception {
        // Blocks until the task finishes. An exception thrown inside it comes back wrapped in
        // ExecutionException and fails the test.
        return glThread.submit(work).get();
    }

    /**
     * A bare control with a name for the skin log and a fixed size for layout.
     */
    private static UiControl box(String name, float w, float h) {
        UiControl c = new UiControl();
        c.name = name;
        c.setSize(w, h);
        return c;
    }

    @Test
    public void aRowLaysOutItsControlsAndTakesTheirSize() throws Exception {
        Skins skins = new Skins();
        float[] r = onGlThread(() -> {
            // The skin set is installed before any control is created.
            stage.getUiManager().setDelegate(skins);
            LinearCellLayout layout = new LinearCellLayout();
            layout.setGap(10);
            LayoutContainer row = new LayoutContainer(layout);
            UiControl a = box("a", 40, 20);
            UiControl b = box("b", 60, 30);
            row.addChild(a);
            row.addChild(b);
            stage.addChild(row);
            // Layout runs within validate, so positions can be read right after it.
            row.validate();
            return new float[]{a.getX(), b.getX(), row.getWidth(), row.getHeight()};
        });
        // a starts at 0. b starts at a's width 40 plus the gap 10, which is 50.
        assertEquals(0f, r[0], 0f);
        assertEquals(50f, r[1], 0f);
        // 40 + 10 + 60 wide, as high as the tallest control.
        assertEquals(110f, r[2], 0f);
        assertEquals(30f, r[3], 0f);
        assertTrue(skins.styled.containsAll(List.of("a", "b")));
    }

    @Test
    public void aFrameLayoutStacksItsControlsDownward() throws Exception {
        float[] r = onGlThread(() -> {
            stage.getUiManager().setDelegate(new Skins());
            FrameLayout2 layout = new FrameLayout2();
            layout.setSpacing(5);
            layout.setLeadingOffset(8);
            LayoutContainer column = new LayoutContainer(layout);
            UiControl a = box("a", 40, 20);
            UiControl b = box("b", 60, 30);
            column.addChild(a);
            column.addChild(b);
            stage.addChild(column);
            column.validate();
            return new float[]{a.getY(), b.getY(), column.getWidth(), column.getHeight()};
        });
        // The leading offset 8 puts a at y 8, and b follows at 8 + 20 + 5 = 33. The height 63 is
        // 33 plus b's 30 with no trailing space. The width is the widest control, 60.
        assertEquals(8f, r[0], 0f);
        assertEquals(33f, r[1], 0f);
        assertEquals(60f, r[2], 0f);
        assertEquals(63f, r[3], 0f);
    }

    @Test
    public void aSkinTurnsDenseWhileItsButtonReachesIntoTheHud() throws Exception {
        HudConflictModel hud = new HudConflictModel();
        float[] alphas = onGlThread(() -> {
            stage.getUiManager().setDelegate(new Skins());
            // The skin's alpha key names the normal value. The test expects the dense value 0.9
            // while the HUD overlaps the button.
            HashMap<String, Object> scheme = new HashMap<>();
            scheme.put("backgroundAlpha", 0.5f);
            scheme.put("denseBackgroundAlpha", 0.9f);
            stage.getUiManager().setProperties(scheme);

            BitmapSprite background = new BitmapSprite();
            HudAwareSkin skin = new HudAwareSkin(background);
            skin.setAlphaKey("backgroundAlpha");
            Button2 button = new Button2();
            button.setDefaultSkin(skin);
            button.setY(100);
            button.setSize(80, 50);
            stage.addChild(button);
            button.validate();
            // The conflict model is attached after validate and before the first frame, so the
            // first alpha read reflects no conflict.
            button.setHudReadConflict(hud);
            // One frame is drawn so the skin has applied its alpha before it is read.
            renderer.onDrawFrame(null);
            float before = background.getAlpha();
            // The HUD starts at y 120, above the button's bottom edge at 150.
            hud.setConflictY(120);
            float inside = background.getAlpha();
            // -1 clears the conflict. The alpha returns to 0.5 without another frame being drawn.
            hud.setConflictY(-1);
            return new float[]{before, inside, background.getAlpha()};
        });
        assertEquals(0.5f, alphas[0], 0f);
        assertEquals(0.9f, alphas[1], 0f);
        assertEquals(0.5f, alphas[2], 0f);
    }

    @Test
    public void onlyASurfaceThatComesBackRestoresTheContext() throws Exception {
        int[] restored = new int[1];
        // The array lets the lambda change the count.
        renderer.onContextRestored.add(e -> restored[0]++);
        onGlThread(() -> {
            // A draw with no new surface must neither fire a restore nor ask for an instant
            // fade-in.
            renderer.onDrawFrame(null);
            return null;
        });
        assertEquals(0, restored[0]);
        assertFalse(renderer.isInstantFadeInRequired());
        onGlThread(() -> {
            // A second surface-created after the one in setUp counts as the context coming back,
            // so exactly one event fires.
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 400, 300);
            return null;
        });
        assertEquals(1, restored[0]);
    }
}
