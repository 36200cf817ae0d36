/*
 * Takes a photo through the landscape organizer with OrganizerSteps, whose makeLandscape returns
 * the id of the new landscape. The test then reopens the organizer, taps the Lake card under
 * author and presses Select on it. It passes once the stage shows that id and the selected
 * location's record carries it as its landscape.
 */
package yo.valdero.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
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
        OrganizerSteps user = new OrganizerSteps();
        String landscapeId = user.makeLandscape("Lake");

        // My landscapes lists it, and it is selected from there
        user.open();
        user.tap("author", "Lake");
        LandscapeCardActivity card = user.card();
        card.findViewById(R.id.select_button).performClick();
        user.close(card);
        // The test waits for the stage to show the landscape before checking the model.
        user.waitStage(landscapeId);
        // The selected id goes through resolveCityId before the LocationInfoCollection lookup, and
        // that record's landscape id must equal the one just made.
        assertEquals(landscapeId, LocationInfoCollection.geti().get(YoHost.geti().getModel().getLocationManager().resolveCityId(
                YoHost.geti().getModel().getLocationManager().getSelectedId())).getLandscapeId());
    }
}
