package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.render.FrameRenderer;
import rs.lib.core.Debug2;
import server.StandInServer;
import yo.host.YoHost;
import yo.lib.gl.stage.YoStage;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The live wallpaper as the system starts it: the service makes an engine, the engine's GL thread
 * gets its surface, and the engine builds its stage over the home location and loads the landscape
 * chosen in the wallpaper settings. GL has no surface here, so the renderer's callbacks and frames
 * are queued on the engine's own GL thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {
    private static final String LANDSCAPE = "com.yowindow.village";
    private StandInServer server;
    private Wallpaper.WallpaperEngine engine;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        try (FileWriter writer = new FileWriter(options)) {
            writer.write(new JSONObject()
                    .put("debug", new JSONObject().put("serverUrl", server.getUrl()))
                    .put("wallpaper", new JSONObject().put("selectedLandscapeId", LANDSCAPE)).toString());
        }
        Debug2.useBetaServer = true;
    }

    @After
    public void tearDown() {
        if (engine != null) engine.onDestroy();
        Debug2.useBetaServer = false;
        server.stop();
    }

    /** Frames on the GL thread, one at a time, while the main looper's time runs on. */
    private void pumpUntil(FrameRenderer renderer, BooleanSupplier condition) throws InterruptedException {
        AtomicBoolean drawn = new AtomicBoolean(true);
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            if (drawn.getAndSet(false)) {
                engine.queueEvent(() -> {
                    renderer.onDrawFrame(null);
                    drawn.set(true);
                });
            }
            ModelTestEnv.idleFor(10);
            Thread.sleep(10);
        }
    }

    @Test
    public void engineCreatesItsStageAndTheChosenLandscape() throws InterruptedException {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        LocationManager manager = host.getModel().getLocationManager();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2640729"), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        manager.selectHomeLocation(infoTask.getInfo());
        manager.apply();

        Wallpaper service = Robolectric.setupService(Wallpaper.class);
        engine = (Wallpaper.WallpaperEngine) service.onCreateEngine();
        engine.onCreate(null);
        FrameRenderer renderer = engine.getView().stage;
        engine.queueEvent(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, 480, 800);
        });
        pumpUntil(renderer, () -> engine.getView().view != null && engine.getView().view.stage.getLandscape() != null);

        YoStage stage = engine.getView().view.stage;
        assertEquals(LANDSCAPE, stage.getLandscape().info.getId());
        assertNotNull(engine.getLocationMonitor());
        // over the home location
        assertEquals(infoTask.getInfo().getId(), engine.getModel().getLocation().getMainInfo().getId());
        // the wait screen fades out and the landscape shows
        pumpUntil(renderer, () -> !engine.getView().waitScreen.isVisible());
    }
}
