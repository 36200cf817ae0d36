package yo.valdero.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.audio.AudioSession;
import app.bitmap.BitmapManager;
import app.render.ThreadStage;
import app.valdero.loader.PhotoAndMaskLoader;
import rs.lib.core.Analytics2;
import rs.lib.core.AnalyticsService;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.task.TaskGroup;
import yo.lib.gl.stage.TestRenderer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.repository.YoRepository;
import yo.valdero.core.storage.FileSaver;

/**
 * A picked photo, loaded as the editor loads it and given a sky mask and a name, is saved as a
 * .yla archive (manifest, photo, mask) that a stage loads as a photo landscape.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLandscapeTaskTest {
    private ModelTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
        BitmapManager.init(RuntimeEnvironment.getApplication());
        if (YoRepository.geti() == null) YoRepository.init();
        if (OptionsDatabase.geti() == null) OptionsDatabase.init();
        Analytics2.initialize(new AnalyticsService() {
            public void trackScreen(Activity activity, String name) {}
            public void setUserProperty(String key, String value) {}
            public void trackEvent(String name, Map<String, String> params) {}
        });
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void photoIsSavedAsALandscapeThatLoads() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lake.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(120, 170, 230));
        canvas.clipRect(0, 180, 400, 300);
        canvas.drawColor(Color.rgb(40, 110, 50));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        PhotoLandscapeHelper helper = new PhotoLandscapeHelper(RuntimeEnvironment.getApplication());
        PhotoLandscapeHelper.LoadResult picked = helper.handleActivityResult(100, Activity.RESULT_OK,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(photo)));
        assertTrue(picked.getSuccess() && picked.getNewPhoto());
        PhotoData data = new PhotoData(picked.getInfo(), picked.uri);
        PhotoAndMaskLoader loader = new PhotoAndMaskLoader(RuntimeEnvironment.getApplication());
        loader.setSource(data);
        data.updateFrom(loader.loadInBackground());
        assertEquals(400, data.resultBitmap.getWidth());
        // the sky erased: the mask covers the rows above the horizon
        Bitmap mask = Bitmap.createBitmap(data.resultBitmap.getWidth(), data.resultBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas sky = new Canvas(mask);
        sky.clipRect(0, 0, mask.getWidth(), 180);
        sky.drawColor(Color.RED);
        data.previewBitmap = mask;
        data.landscapeInfo.getManifest().setName("Lake");

        // saved to a file, as without scoped storage
        data.landscapeInfo.getManifest().getDefaultView().setHorizonLevel(500);
        String path = (String) new FileSaver(data).save();
        assertTrue(path, path.endsWith("Lake.yla"));
        try (ZipFile zip = new ZipFile(path)) {
            assertNotNull(zip.getEntry("landscape.ywlj"));
            assertNotNull(zip.getEntry("photo.jpg"));
            assertNotNull(zip.getEntry("mask.png"));
        }

        assertLoadsAsPhotoLandscape(Uri.fromFile(new File(path)).toString(), "save test", "Lake");
    }

    /**
     * A stage over a location from the stand-in loads the saved landscape by its uri as a photo
     * landscape with the expected name.
     */
    public static void assertLoadsAsPhotoLandscape(String uri, String name, String expectedName) {
        TestRenderer renderer = new TestRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        LocationManager manager = new LocationManager();
        manager.start();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2640729"), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        Location location = new Location(manager, name);
        location.select("gn:2640729");
        ModelTestEnv.waitFor(() -> location.getInfo() != null);
        YoStage stage = new YoStage(new MomentModel(location, name), renderer,
                new AudioSession(RuntimeEnvironment.getApplication(), "sound"));
        TaskGroup load = stage.getTextureController().requestLoadTask();
        load.start();
        pumpUntil(renderer, load::isFinished);
        stage.mediumFontStyle = new FontSpec("sans-serif", 16);
        stage.smallFontStyle = new FontSpec("sans-serif", 12);
        stage.init();
        ThreadStage.Companion.getInstance().addChild(stage);
        stage.setSize(800, 600);
        stage.setLandscape(null);
        YoStageLandscapeSelectTask select = new YoStageLandscapeSelectTask(stage, uri);
        select.start();
        pumpUntil(renderer, select::isFinished);
        assertTrue(String.valueOf(select.getError()), select.isSuccess());
        assertTrue(stage.getLandscape() instanceof PhotoLandscape);
        assertEquals(expectedName, stage.getLandscape().info.getManifest().getName());
    }

    private static void pumpUntil(TestRenderer renderer, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            renderer.pump();
            ModelTestEnv.idleFor(10);
        }
    }
}
