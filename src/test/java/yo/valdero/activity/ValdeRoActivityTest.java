package yo.valdero.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import app.landscape.edit.CropFragment;
import app.landscape.edit.EraseChoiceFragment;
import app.landscape.edit.HorizonLevelFragment;
import app.landscape.edit.PropertiesFragment;
import app.landscape.edit.ValdeRoEditorFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.host.ui.landscape.OrganizerSteps;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.lib.model.location.LocationInfoCollection;

/**
 * A photo picked through the organizer's Photos action goes through the editor as the user takes
 * it: the choice of how to erase the sky, the eraser (Select, a tap on the sky, the red marker),
 * crop, the horizon, the properties (an empty name refused, then a name); saved, it is on the
 * stage, listed in My landscapes and selected from there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ValdeRoActivityTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void photoGoesThroughTheEditorToMyLandscapesAndIsSelectedFromThere() throws Exception {
        File photo = OrganizerSteps.photo("lake");

        // the organizer's Photos action, and the photo picked in the gallery
        OrganizerSteps user = new OrganizerSteps();
        user.open();
        user.speedDial(0);
        Shadows.shadowOf(user.activity).receiveResult(user.started(Intent.ACTION_GET_CONTENT), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        Intent editor = user.started(ValdeRoActivity.class.getName());
        ValdeRoActivity activity = Robolectric.buildActivity(ValdeRoActivity.class, editor).setup().get();
        ModelTestEnv.waitFor(() -> current(activity) instanceof EraseChoiceFragment
                && activity.getEraserState().resultBitmap != null);

        activity.findViewById(R.id.next).performClick();
        ModelTestEnv.waitFor(() -> current(activity) instanceof ValdeRoEditorFragment
                && activity.findViewById(R.id.yellowPenButton) != null);
        // Select, a tap on the sky, then the red marker over the yellow area, and Next
        activity.findViewById(R.id.yellowPenButton).performClick();
        View drawing = activity.findViewById(R.id.drawing);
        float skyY = drawing.getHeight() / 2f - drawing.getWidth() * 0.2f;
        touch(drawing, MotionEvent.ACTION_DOWN, drawing.getWidth() / 2f, skyY);
        touch(drawing, MotionEvent.ACTION_UP, drawing.getWidth() / 2f, skyY);
        ModelTestEnv.waitFor(() -> activity.findViewById(R.id.previewButton) != null
                && activity.findViewById(R.id.magicWandMode) != null);
        activity.findViewById(R.id.penButton).performClick();
        touch(drawing, MotionEvent.ACTION_DOWN, drawing.getWidth() * 0.2f, skyY);
        for (int i = 3; i <= 8; i++) touch(drawing, MotionEvent.ACTION_MOVE, drawing.getWidth() * i / 10f, skyY);
        touch(drawing, MotionEvent.ACTION_UP, drawing.getWidth() * 0.8f, skyY);
        ModelTestEnv.idleFor(500);
        current(activity).getView().findViewById(R.id.button).performClick();
        // crop and rotate, the horizon, then the properties
        ModelTestEnv.waitFor(() -> current(activity) instanceof CropFragment && previewShown(activity));
        Shadows.shadowOf(activity).clickMenuItem(R.id.forward);
        ModelTestEnv.waitFor(() -> current(activity) instanceof HorizonLevelFragment && previewShown(activity));
        Shadows.shadowOf(activity).clickMenuItem(R.id.forward);
        ModelTestEnv.waitFor(() -> current(activity) instanceof PropertiesFragment);

        // an empty name is refused
        activity.findViewById(R.id.button).performClick();
        ModelTestEnv.idleFor(500);
        assertFalse(activity.isFinishing());
        ((EditText) activity.findViewById(R.id.landscape_name)).setText("Lake");
        activity.findViewById(R.id.button).performClick();
        // the editor asks for a storage folder, which the user picks in the document picker
        OrganizerSteps.grantStorage(activity, "Landscapes");
        ModelTestEnv.waitFor(activity::isFinishing);
        user.returnResult(editor, activity);
        String landscapeId = Shadows.shadowOf(activity).getResultIntent().getDataString();
        user.waitStage(landscapeId);

        // My landscapes lists it, and it is selected from there
        user.open();
        user.tap("author", "Lake");
        LandscapeCardActivity card = user.card();
        card.findViewById(R.id.select_button).performClick();
        user.close(card);
        user.waitStage(landscapeId);
        assertEquals(landscapeId, LocationInfoCollection.geti().get(YoHost.geti().getModel().getLocationManager().resolveCityId(
                YoHost.geti().getModel().getLocationManager().getSelectedId())).getLandscapeId());
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static boolean previewShown(ValdeRoActivity activity) {
        return current(activity).getView() != null && current(activity).getView().findViewById(R.id.splash).getVisibility() != View.VISIBLE;
    }

    private static Fragment current(ValdeRoActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.sky_eraser_fragment_container);
    }
}
