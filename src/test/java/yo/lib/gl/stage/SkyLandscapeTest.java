/*
 * Builds a YoStage over a downloaded location and a MomentModel, then changes weather and time
 * through that model and checks the display tree and light values that result. setUp must run in
 * this order: fetch location info, select the location and wait until it resolves, create and size
 * the renderer surface, load the stage textures while pumping, init the stage, attach it to the
 * ThreadStage, size it, then set a null landscape. Each test changes the weather through
 * setWeather, which marks a weather delta, applies the location model and then the stage model,
 * and pumps. find walks the display tree to reach the parts a test inspects.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.bitmap.BitmapManager;
import app.core.color.ColorUtils;
import app.render.ThreadStage;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.task.TaskGroup;
import yo.lib.gl.stage.cover.PrecipiBox;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.sky.ClassicSky;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.MomentWeather;

/**
 * The sky landscape on a YoStage, driven by the MomentModel of a place: its precipitation, clouds
 * and thunder follow the weather, and its light follows the sun.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyLandscapeTest {
    /**
     * Created first in setUp and stopped in tearDown, so each test gets a fresh environment.
     */
    private ModelTestEnv env;
    private TestRenderer renderer;
    private MomentModel model;
    private YoStage yoStage;

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
        BitmapManager.init(RuntimeEnvironment.getApplication());
        LocationManager manager = new LocationManager();
        manager.start();
        // The info is downloaded through the manager before any Location selects this id, so the
        // select below can resolve it.
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2640729"), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        Location location = new Location(manager, "test");
        location.select("gn:2640729");
        // select alone doesn't finish the job; the test blocks until the location holds its info,
        // because the MomentModel is built on it.
        ModelTestEnv.waitFor(() -> location.getInfo() != null);

        renderer = new TestRenderer();
        // The surface is created and sized to 800x600 before the stage exists, the same size the
        // stage gets later.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        model = new MomentModel(location, "sky test");
        yoStage = new YoStage(model, renderer, null);
        TaskGroup load = yoStage.getTextureController().requestLoadTask();
        load.start();
        // Texture loading finishes only while the renderer is pumped, so pumpUntil drives frames
        // and gives up with a timeout after 15 seconds.
        pumpUntil(load::isFinished);
        // The load error goes into the failure message, so a failed load shows its cause.
        assertTrue(String.valueOf(load.getError()), load.isSuccess());
        yoStage.init();
        ThreadStage.Companion.getInstance().addChild(yoStage);
        yoStage.setSize(800, 600);
        // Setting null is followed by pumping, and the first test expects a SkyLandscape to be in
        // place after it.
        yoStage.setLandscape(null);
        pump();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    /**
     * Each call runs five render frames, idling 10 ms after each, about 50 ms of model time.
     */
    private void pump() {
        for (int i = 0; i < 5; i++) {
            renderer.pump();
            ModelTestEnv.idleFor(10);
        }
    }

    /**
     * The condition is checked before each round, so a condition that is already true returns
     * without pumping; the deadline is wall-clock time, and an interrupt is rethrown unchecked.
     */
    private void pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            pump();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * have is set so the weather counts as present; precipitation mode is assigned as a plain
     * field while clouds and thunderstorm go through setValue. The weather delta must be requested
     * before apply, and the stage model is applied after the location model so it reads the new
     * values.
     */
    private void setWeather(String clouds, String precipitation, String thunderstorm) {
        MomentWeather w = model.weather;
        w.have = true;
        w.sky.clouds.setValue(clouds);
        w.sky.precipitation.mode = precipitation;
        w.sky.thunderstorm.setValue(thunderstorm);
        model.requestDelta().weather = true;
        model.apply();
        yoStage.getModel().apply();
        pump();
    }

    /**
     * Depth-first search that returns the first match; a matching container is returned without
     * searching inside it, and null means no match in the tree.
     */
    private static <T> T find(DisplayObjectContainer parent, Class<T> type) {
        for (DisplayObject child : parent.getChildren()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof DisplayObjectContainer) {
                T found = find((DisplayObjectContainer) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theSkyLandscapeFollowsTheWeather() {
        Landscape landscape = yoStage.getLandscape();
        assertTrue(landscape instanceof SkyLandscape);

        setWeather("overcast", "rain", "no");
        // The same rain box is kept and checked again after the weather clears, when it must be
        // empty.
        PrecipiBox rain = find(landscape, PrecipiBox.class);
        assertNotNull(rain);
        assertTrue(rain.getChildren().size() > 0);
        ClassicSky sky = find(landscape, ClassicSky.class);
        assertTrue(sky.overcastBox.getChildByName("gradient").isVisible());

        setWeather("clear", "no", "no");
        assertTrue(rain.getChildren().isEmpty());
        assertFalse(sky.overcastBox.getChildByName("gradient").isVisible());
    }

    /** Falling hail is lit as a particle in the air, like falling snow, not like the ground. */
    @Test
    public void hailIsLitLikeSnowInTheAir() {
        // Noon is fixed first so light doesn't change between the snow and hail readings.
        model.moment.setLocalRealHour(12);
        model.moment.apply();
        pump();
        setWeather("overcast", "snow", "no");
        PrecipiBox box = find(yoStage.getLandscape(), PrecipiBox.class);
        // The values are cloned so the snow snapshot doesn't change with the array the box returns
        // later.
        float[] snow = box.getColorTransform().clone();
        setWeather("overcast", "hail", "no");
        assertTrue(box.getChildren().size() > 0);
        assertArrayEquals(snow, box.getColorTransform(), 0.001f);
    }

    @Test
    public void aThunderstormMakesBoltsAndClearingEndsThem() {
        setWeather("overcast", "rain", "yes");
        // Play must be on for time to run and bolts to form; the wait fails after 15 seconds.
        yoStage.getModel().setPlay(true);
        pumpUntil(() -> !yoStage.getModel().thunder.getBolts().isEmpty());
        setWeather("clear", "no", "no");
        // Checked right after setWeather's single pump, with no further waiting.
        assertTrue(yoStage.getModel().thunder.getBolts().isEmpty());
    }

    @Test
    public void theLightFollowsTheSunElevation() {
        setWeather("clear", "no", "no");
        model.moment.setLocalRealHour(12);
        model.moment.apply();
        pump();
        yoStage.getModel().apply();
        int noon = yoStage.getModel().light.getAmbientLightColor();
        assertFalse(yoStage.getModel().light.isDarkForHuman());

        // 0.5 is half past midnight, against the noon reading above.
        model.moment.setLocalRealHour(0.5f);
        model.moment.apply();
        pump();
        yoStage.getModel().apply();
        assertNotEquals(noon, yoStage.getModel().light.getAmbientLightColor());
        assertTrue(yoStage.getModel().light.isDarkForHuman());
    }

    @Test
    public void snowKeepsTheOvercastSheetBrighterThanRain() throws Exception {
        model.moment.setLocalRealHour(12);
        model.moment.apply();
        pump();
        setWeather("overcast", "rain", "no");
        float rain = ColorUtils.luminance(yoStage.getModel().light.getCloudsLightColor());

        // the mode as the app reads it from the weather's JSON
        model.weather.sky.precipitation.reflectJson(new JSONObject("{\"mode\":\"snow\"}"));
        model.requestDelta().weather = true;
        model.apply();
        yoStage.getModel().apply();
        pump();
        // Strictly brighter: equal luminance fails.
        assertTrue(ColorUtils.luminance(yoStage.getModel().light.getCloudsLightColor()) > rain);
    }
}
