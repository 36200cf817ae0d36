package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The live wallpaper as the system runs it: the service makes an engine, Android creates the
 * engine's surface, sizes it and shows it, and the engine's own GL thread builds the stage over the
 * home location and loads the landscape chosen in the wallpaper settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {
    private static final String LANDSCAPE = "com.yowindow.village";
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private Wallpaper.WallpaperEngine engine;

    @Before
    public void setUp() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        JSONObject options = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        Files.write(file.toPath(), options.put("wallpaper", new JSONObject().put("selectedLandscapeId", LANDSCAPE)).toString().getBytes());
    }

    @After
    public void tearDown() {
        if (engine != null) engine.onDestroy();
    }

    @Test
    public void engineShowsTheChosenLandscapeAndTheHomeWeather() {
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
        SurfaceHolder holder = engine.getSurfaceHolder();
        engine.onCreate(holder);
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, 480, 800);
        engine.onVisibilityChanged(true);

        waitWithClock(() -> engine.getView().view != null && readOn(engine.getStage(), () -> engine.getView().view.stage.getLandscape() != null));
        assertEquals(LANDSCAPE, readOn(engine.getStage(), () -> engine.getView().view.stage.getLandscape().info.getId()));
        // the wait screen fades out and the landscape shows
        waitWithClock(() -> readOn(engine.getStage(), () -> !engine.getView().waitScreen.isVisible()));

        // over the home location
        Location location = engine.getModel().getLocation();
        assertEquals(infoTask.getInfo().getId(), readOn(engine.getStage(), location::getResolvedId));
    }
}
