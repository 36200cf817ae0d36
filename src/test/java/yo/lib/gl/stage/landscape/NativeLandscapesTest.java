/*
 * A parameterised test over nine short landscape ids, each given a fixed prefix to form the full
 * id. setUp sends the app-data server's HTTP traffic to the environment's server and creates the
 * repository and the options database if they are missing. It also installs no-op analytics,
 * registers every catalog entry in LandscapeInfoCollection, selects a place, and builds a YoStage
 * with an AudioSession on a TestRenderer. It then loads textures, sets up fonts and attaches the
 * stage. Each test selects the landscape through YoStageLandscapeSelectTask and checks its class,
 * its parts and its art.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;

import app.audio.AudioSession;
import app.bitmap.BitmapManager;
import app.landscape.catalog.LandscapeCatalog;
import app.render.ThreadStage;
import rs.lib.core.Analytics2;
import rs.lib.core.AnalyticsService;
import rs.lib.gl.sprite.TextureAtlas;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.net.HttpClientHolder;
import rs.lib.mp.task.TaskGroup;
import yo.lib.gl.stage.TestRenderer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.gl.stage.landscape.parts.horse.WalkingHorsesPart;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.AppdataServer;

/**
 * Each built-in landscape, selected by its id as the app selects it, loads onto a YoStage with its
 * parts and its season's art, and a frame runs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeLandscapesTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> ids() {
        // Each inner array is the single constructor argument, and the name "{0}" labels each run
        // by its short id.
        return Arrays.asList(new Object[][]{{"valley"}, {"oriental"}, {"sky"}, {"americana"}, {"seaside"}, {"airport"}, {"village"}, {"station"}, {"town"}});
    }

    private final String id;
    private ModelTestEnv env;
    private TestRenderer renderer;
    YoStage yoStage;

    public NativeLandscapesTest(String shortId) {
        // The prefix is joined with no separator, so "valley" becomes the prefix followed directly
        // by "valley".
        id = "com.yowindow." + shortId;
    }

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
        BitmapManager.init(RuntimeEnvironment.getApplication());
        // the art that the app downloads from its data server comes from the stand-in
        HttpUrl standIn = HttpUrl.get(env.server.getUrl());
        // The interceptor rewrites only requests whose host and port both match
        // AppdataServer.serverUrl, keeping the path and the query; every other request goes
        // through unchanged, and serverUrl is read afresh for each request.
        HttpClientHolder.client = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            HttpUrl appdata = HttpUrl.get(AppdataServer.serverUrl);
            if (url.host().equals(appdata.host()) && url.port() == appdata.port()) {
                url = url.newBuilder().host(standIn.host()).port(standIn.port()).build();
            }
            return chain.proceed(chain.request().newBuilder().url(url).build());
        }).build();
        // setUp runs again for every parameter, so each init runs only when no instance exists
        // yet.
        if (YoRepository.geti() == null) YoRepository.init();
        if (OptionsDatabase.geti() == null) OptionsDatabase.init();
        // Analytics are given methods that do nothing, so any tracking the landscapes do has
        // somewhere to go.
        Analytics2.initialize(new AnalyticsService() {
            public void trackScreen(Activity activity, String name) {}
            public void setUserProperty(String key, String value) {}
            public void trackEvent(String name, Map<String, String> params) {}
        });
        // as the repository registers the catalog at start-up
        for (LandscapeCatalog.CatalogEntry entry : LandscapeCatalog.entries) {
            // The has check keeps repeated setUp runs from putting the same id twice.
            LandscapeInfo info = LandscapeCatalog.createInfo("landscape", entry);
            if (!LandscapeInfoCollection.geti().has(info.getId())) LandscapeInfoCollection.geti().put(info);
        }
        LocationManager manager = new LocationManager();
        manager.start();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2640729"), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        Location location = new Location(manager, "test");
        location.select("gn:2640729");
        ModelTestEnv.waitFor(() -> location.getInfo() != null);

        renderer = new TestRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        yoStage = new YoStage(new MomentModel(location, "landscape test"), renderer,
            new AudioSession(RuntimeEnvironment.getApplication(), "sound"));
        TaskGroup load = yoStage.getTextureController().requestLoadTask();
        load.start();
        pumpUntil(load::isFinished);
        // as the host's UI layer and stage controller set the fonts up
        TextureAtlas sky = yoStage.getTextureController().skyAtlasTask.getAtlas();
        // The font manager gets an atlas that shares the sky atlas's texture and holds one
        // "reserved" rectangle at the origin, 256 wide and 0 high.
        renderer.getFontManager().initialize(new TextureAtlas(sky.getTexture(), Collections.singletonMap("reserved", new Rectangle(0, 0, 256, 0))));
        // Both font styles are set before init.
        yoStage.mediumFontStyle = new FontSpec("sans-serif", 16);
        yoStage.smallFontStyle = new FontSpec("sans-serif", 12);
        yoStage.init();
        ThreadStage.Companion.getInstance().addChild(yoStage);
        yoStage.setSize(800, 600);
        yoStage.setLandscape(null);
        pump();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    /**
     * Five rounds of a renderer pump, each followed by 10 ms of looper idle.
     */
    void pump() {
        for (int i = 0; i < 5; i++) {
            renderer.pump();
            ModelTestEnv.idleFor(10);
        }
    }

    /**
     * Pumps until the condition holds, sleeping 10 ms of real time between rounds, with a 20 s
     * wall-clock limit.
     */
    void pumpUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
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
     * Depth-first through myChildren, checking the part itself first; it returns the first
     * SpriteTreeSeasonBook it finds, or null.
     */
    private static SpriteTreeSeasonBook findBook(LandscapePart part) {
        if (part instanceof SpriteTreeSeasonBook) return (SpriteTreeSeasonBook) part;
        for (LandscapePart child : part.myChildren) {
            SpriteTreeSeasonBook book = findBook(child);
            if (book != null) return book;
        }
        return null;
    }

    /**
     * The same depth-first search, made for the first WalkingHorsesPart.
     */
    private static WalkingHorsesPart findHorses(LandscapePart part) {
        if (part instanceof WalkingHorsesPart) return (WalkingHorsesPart) part;
        for (LandscapePart child : part.myChildren) {
            WalkingHorsesPart horses = findHorses(child);
            if (horses != null) return horses;
        }
        return null;
    }

    /**
     * Selects the landscape by its id, as the app does, and waits until it is on the stage.
     */
    Landscape select() {
        // The task is built with the stage and the full id, and started.
        YoStageLandscapeSelectTask select = new YoStageLandscapeSelectTask(yoStage, id);
        select.start();
        pumpUntil(select::isFinished);
        // The task's error becomes the message if the selection failed.
        assertTrue(String.valueOf(select.getError()), select.isSuccess());
        return yoStage.getLandscape();
    }

    @Test
    public void loadsWithItsPartsAndSeasonArt() {
        Landscape landscape = select();
        assertEquals(id, landscape.info.getId());
        // The stage holds an instance of exactly the class that the registered info names, not a
        // subclass.
        assertSame(LandscapeInfoCollection.geti().get(id).getLandscapeClass(), landscape.getClass());
        LandscapePart land = landscape.getView().land;
        // A SkyLandscape may have no land parts; every other landscape must have at least one
        // child under its land.
        assertTrue(landscape instanceof SkyLandscape || !land.myChildren.isEmpty());
        SpriteTreeSeasonBook book = land == null ? null : findBook(land);
        if (book != null) {
            // The season book's art is set later, so the test waits for it and then expects a
            // container with children.
            pumpUntil(book::isContentSet);
            assertNotNull(book.getContentContainer());
            assertFalse(book.getContentContainer().getChildren().isEmpty());
        }
        pump();
        // More frames must leave the same landscape on the stage.
        assertSame(landscape, yoStage.getLandscape());
    }

    @Test
    public void walkingAnimalsGetTheirArtAfterAttach() {
        Landscape landscape = select();
        LandscapePart land = landscape.getView().land;
        // Landscapes without walking horses pass this test without further checks.
        WalkingHorsesPart horses = land == null ? null : findHorses(land);
        if (horses != null) {
            // The art is awaited only after the part is attached, and either of the two horse
            // sources is enough.
            pumpUntil(() -> horses.isAttached);
            // the app loads the animals' art lazily, a moment after the part is on the stage
            pumpUntil(() -> landscape.getHorseSource(0) != null || landscape.getHorseSource(1) != null);
        }
    }
}
