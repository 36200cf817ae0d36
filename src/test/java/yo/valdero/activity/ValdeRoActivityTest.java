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
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.bitmap.BitmapManager;
import app.landscape.edit.EraseChoiceFragment;
import app.landscape.edit.PropertiesFragment;
import app.landscape.edit.ValdeRoEditorFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.valdero.core.SaveLandscapeTaskTest;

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
        SaveLandscapeTaskTest.assertLoadsAsPhotoLandscape(saved.toString(), "editor test", "Lake");
    }

    private static Fragment current(ValdeRoActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }
}
