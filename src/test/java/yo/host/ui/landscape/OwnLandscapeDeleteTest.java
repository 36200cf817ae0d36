/*
 * Drives the organizer through OrganizerSteps: it makes an own landscape, opens the list, taps the
 * landscape to reach its card, clicks the card's delete button and closes the card. It then waits
 * on the clock until the list entry is gone and checks that the file went with it.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.os.Environment;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.app.R;
import yo.host.StandInSetting;
import yo.host.ui.landscape.card.LandscapeCardActivity;

/**
 * The user's own landscape, tapped in My landscapes: its card's Delete removes its file and it
 * leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OwnLandscapeDeleteTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void ownLandscapeIsDeletedFromItsCard() throws Exception {
        OrganizerSteps user = new OrganizerSteps();
        user.makeLandscape("Hill");
        user.open();
        user.tap("author", "Hill");
        // The file must exist before the delete, so the final assertFalse can only come from the
        // delete and not from a file that was never written.
        File file = new File(Environment.getExternalStorageDirectory(), "Landscapes/my/Hill.yla");
        assertTrue(file.exists());
        LandscapeCardActivity card = user.card();
        card.findViewById(R.id.delete_button).performClick();
        user.close(card);
        // The list updates asynchronously, so the test polls until find returns null and only then
        // checks the file.
        waitWithClock(() -> user.find("author", "Hill") == null);
        assertFalse(file.exists());
    }
}
