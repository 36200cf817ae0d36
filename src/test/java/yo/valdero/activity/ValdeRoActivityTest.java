package yo.valdero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.audio.AudioSession;
import app.bitmap.BitmapManager;
import app.landscape.edit.EraseChoiceFragment;
import app.landscape.edit.PropertiesFragment;
import app.landscape.edit.ValdeRoEditorFragment;
import app.render.ThreadStage;
import rs.lib.mp.font.FontSpec;
import rs.lib.mp.task.TaskGroup;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.gl.stage.TestRenderer;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.YoStageLandscapeSelectTask;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;

/**
 * A new photo goes through the editor as the user takes it: the choice of how to erase the sky,
 * the eraser, the properties (a name), and is saved as a .yla that a stage loads as a photo
 * landscape.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValdeRoActivityTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void newPhotoIsSavedAsALandscapeThatLoads() throws Exception {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lake.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(120, 170, 230));
        canvas.clipRect(0, 180, 400, 300);
        canvas.drawColor(Color.rgb(40, 110, 50));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        Intent intent = new Intent(ValdeRoActivity.ACTION_OPEN_NEW_PHOTO, Uri.fromFile(photo))
                .setClass(RuntimeEnvironment.getApplication(), ValdeRoActivity.class);
        ValdeRoActivity activity = Robolectric.buildActivity(ValdeRoActivity.class, intent).setup().get();
        ModelTestEnv.waitFor(() -> current(activity) instanceof EraseChoiceFragment
                && activity.getEraserState().resultBitmap != null);

        activity.findViewById(R.id.next).performClick();
        ModelTestEnv.waitFor(() -> current(activity) instanceof ValdeRoEditorFragment);
        Shadows.shadowOf(activity).clickMenuItem(R.id.properties);
        ModelTestEnv.waitFor(() -> current(activity) instanceof PropertiesFragment);

        ((EditText) activity.findViewById(R.id.landscape_name)).setText("Lake");
        activity.findViewById(R.id.button).performClick();
        ModelTestEnv.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        Uri saved = Shadows.shadowOf(activity).getResultIntent().getData();
        assertNotNull(saved);
        assertTrue(saved.getPath().endsWith(".yla"));
        try (ZipFile zip = new ZipFile(saved.getPath())) {
            assertNotNull(zip.getEntry("landscape.ywlj"));
            assertNotNull(zip.getEntry("photo.jpg"));
            assertNotNull(zip.getEntry("mask.png"));
        }

        // a stage loads it as a photo landscape, under its name
        if (BitmapManager.getInstance() == null) BitmapManager.init(RuntimeEnvironment.getApplication());
        TestRenderer renderer = new TestRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 600);
        LocationManager manager = new LocationManager();
        manager.start();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2640729"), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        Location location = new Location(manager, "editor test");
        location.select("gn:2640729");
        ModelTestEnv.waitFor(() -> location.getInfo() != null);
        YoStage stage = new YoStage(new MomentModel(location, "editor test"), renderer,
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
        YoStageLandscapeSelectTask select = new YoStageLandscapeSelectTask(stage, saved.toString());
        select.start();
        pumpUntil(renderer, select::isFinished);
        assertTrue(String.valueOf(select.getError()), select.isSuccess());
        assertTrue(stage.getLandscape() instanceof PhotoLandscape);
        assertEquals("Lake", stage.getLandscape().info.getManifest().getName());
    }

    private static Fragment current(ValdeRoActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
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
