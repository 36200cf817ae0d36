/*
 * Imports a landscape file through the organizer's Browse action and checks the result end to end.
 * A .yla made by saveLandscape is moved into the app's files folder. Browse on the speed dial
 * starts the document picker, whose result is handed back as a FileProvider uri, and the storage
 * folder is then picked in a second picker. Once the organizer closes it is reopened, the new
 * landscape's card is opened from the recent category, and the picture's transparency is checked
 * against the mask that saveLandscape painted.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import yo.app.R;
import yo.host.StandInSetting;
import yo.host.ui.landscape.card.LandscapeCardActivity;

/**
 * A landscape file (.yla) that the user chooses through the organizer's Browse action is
 * imported: the stage shows it, the organizer lists it among the recent landscapes and its card
 * shows its photo, read from the storage folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeImportTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void landscapeFileChosenThroughBrowseIsImportedAndListed() throws Exception {
        File download = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Sea.yla");
        // renameTo moves the saved file into the files folder, where the FileProvider uri below
        // can point at it.
        OrganizerSteps.saveLandscape("Sea").renameTo(download);

        OrganizerSteps user = new OrganizerSteps();
        user.open();
        user.speedDial(2);
        // the document picker hands back the chosen file
        Shadows.shadowOf(user.activity).receiveResult(user.started(Intent.ACTION_OPEN_DOCUMENT), Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "yo.app.fileprovider", download)));
        // the app asks for its storage folder, which the user picks in the document picker
        OrganizerSteps.pickFolder(user.activity, "Landscapes");

        // imported, it goes on the stage and the organizer closes; opened again, it lists it
        waitWithClock(() -> user.organizer() == null || !user.organizer().isVisible());
        user.open();
        // the user opens its card right away, before its tile's thumbnail is made
        user.tap("recent", "Sea");
        LandscapeCardActivity card = user.card();
        ImageView picture = card.findViewById(R.id.card);
        // The picture is loaded asynchronously, so the test waits until it has a drawable and is
        // visible.
        waitWithClock(() -> picture.getDrawable() != null && picture.getVisibility() == View.VISIBLE);
        // the photo's land stays, its erased sky (the mask's upper three fifths) is cut out
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The mask painted the top three fifths as sky; a quarter of the height lies inside that
        // band and nine tenths lies below it. For a picture 300 pixels high, row 75 is cut out and
        // row 270 is kept.
        assertEquals(0, Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 4)));
        assertEquals(255, Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 9 / 10)));
        // The stage must also show the imported landscape, under the id the organizer lists for
        // it.
        user.waitStage(user.find("recent", "Sea").landscapeId);
        // Back closes the card; close then sends its result to the main screen and destroys it.
        card.onBackPressed();
        user.close(card);
    }
}
