package yo.host.ui.landscape;

import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.app.R;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The user opens the landscape organizer on the main screen, taps a built-in landscape, sees its
 * cover on its card and taps Select: it becomes the landscape of the app's location and the
 * stage loads it; then again with another landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapePickTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void landscapeSelectedOnItsCardBecomesTheLocationsLandscapeAndTheStageLoadsIt() {
        OrganizerSteps user = new OrganizerSteps();
        for (String landscapeId : new String[] {"com.yowindow.valley", "com.yowindow.village"}) {
            user.open();
            user.tap("native", landscapeId);
            LandscapeCardActivity card = user.card();
            waitWithClock(() -> ((ImageView) card.findViewById(R.id.blurred_card)).getDrawable() != null);
            card.findViewById(R.id.select_button).performClick();
            user.close(card);

            LocationManager manager = YoHost.geti().getModel().getLocationManager();
            waitWithClock(() -> landscapeId.equals(LocationInfoCollection.geti().get(manager.resolveCityId(manager.getSelectedId())).getLandscapeId()));
            user.waitStage(landscapeId);
        }
    }
}
