/*
 * Opens a saved .yla with the app through an ACTION_VIEW intent that carries a FileProvider uri
 * and read permission, and answers the storage prompt by picking a folder. It then checks that the
 * stage shows a landscape whose id ends with the file name, and that the organizer lists the same
 * id among the recent landscapes.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.content.Intent;

import androidx.core.content.FileProvider;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import yo.host.StandInSetting;

/**
 * A saved landscape file (.yla) opened with the app: the app asks for a storage folder, which the
 * user picks in the document picker, then imports the file, puts it on the stage and lists it among
 * the recent landscapes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeViewIntentTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void landscapeFileOpenedWithTheAppGoesOnTheStage() throws Exception {
        File download = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Bay.yla");
        OrganizerSteps.saveLandscape("Bay").renameTo(download);

        OrganizerSteps user = new OrganizerSteps(new Intent(Intent.ACTION_VIEW,
                FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "yo.app.fileprovider", download))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // The main screen asks for storage before importing, so the dialog and the folder pick
        // come first.
        OrganizerSteps.grantStorage(user.activity, "Landscapes");

        waitWithClock(() -> user.stageLandscapeId() != null && user.stageLandscapeId().endsWith("Bay.yla"));
        user.open();
        // The recent category may fill only after the organizer opens, so the test waits for the
        // item.
        waitWithClock(() -> user.find("recent", "Bay") != null);
        assertEquals(user.stageLandscapeId(), user.find("recent", "Bay").landscapeId);
    }
}
