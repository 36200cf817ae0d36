/*
 * For each of two built-in landscapes, the test opens the organizer, taps the landscape in the
 * native category and waits for the card's blurred cover. It then presses Select and hands the
 * card's result back. Next it waits until the selected location's resolved city carries that
 * landscape id and the stage shows it. Last, artShown must find every part's content loaded,
 * reading the stage tree on the stage's thread.
 */
package yo.host.ui.landscape;

import static yo.lib.model.ModelTestEnv.readOn;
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
import app.main.AppController;
import yo.lib.gl.effects.flag.FlagPart;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.SpriteTreeSeasonBook;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The user opens the landscape organizer on the main screen, taps a built-in landscape, sees its
 * cover on its card and taps Select: it becomes the landscape of the app's location and the
 * stage loads it with its art, the seaside's seasons and the town's country flag downloaded from
 * the app data server; then again with another landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapePickTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void landscapeSelectedOnItsCardBecomesTheLocationsLandscapeAndTheStageLoadsIt() {
        OrganizerSteps user = new OrganizerSteps();
        // The second pass checks that choosing again replaces the first choice.
        for (String landscapeId : new String[] {"com.yowindow.seaside", "com.yowindow.town"}) {
            user.open();
            user.tap("native", landscapeId);
            LandscapeCardActivity card = user.card();
            waitWithClock(() -> ((ImageView) card.findViewById(R.id.blurred_card)).getDrawable() != null);
            card.findViewById(R.id.select_button).performClick();
            user.close(card);

            LocationManager manager = YoHost.geti().getModel().getLocationManager();
            // The selected location id is resolved to a city id, and that city's info must carry
            // the chosen landscape id.
            waitWithClock(() -> landscapeId.equals(LocationInfoCollection.geti().get(manager.resolveCityId(manager.getSelectedId())).getLandscapeId()));
            user.waitStage(landscapeId);
            AppController app = user.fragment.getViewController();
            waitWithClock(() -> readOn(app.getThreadController(), () -> artShown(app.getStageHolder().sceneView.getYostage().getLandscape().getView().land)));
        }
    }

    /**
     * Walks the part tree depth first. A season book without its content, or a flag part without
     * its flag, counts as not shown, and one such descendant makes the whole tree false. Every
     * other part type counts as shown.
     */
    private static boolean artShown(LandscapePart part) {
        if (part instanceof SpriteTreeSeasonBook && !((SpriteTreeSeasonBook) part).isContentSet()) return false;
        if (part instanceof FlagPart && ((FlagPart) part).getFlag() == null) return false;
        for (LandscapePart child : part.myChildren) {
            if (!artShown(child)) return false;
        }
        return true;
    }
}
