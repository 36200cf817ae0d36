package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import androidx.leanback.widget.VerticalGridView;

import app.main.AppController;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.tv.tablet.AppTabletScreenController;

/**
 * The TV activity opens as on a TV: the root fragment docks the TV content, which starts the app
 * in the TV role and loads the home landscape, the TV screen shows its buttons, and the locations
 * panel lists the selected place.
 */
@RunWith(RobolectricTestRunner.class)
public class TvActivityTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void tvOpensWithLandscapeAndLocationsPanel() {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        assertNull(host.startupError);

        TvActivity activity = Robolectric.buildActivity(TvActivity.class).setup().get();
        TvRootFragment root = (TvRootFragment) activity.getSupportFragmentManager().findFragmentById(R.id.tv_root_fragment);
        AppController app = root.getContentFragment().getController();
        assertEquals(3, app.getRole());

        // The app turns ready once the selected place's landscape is on the stage; then the wait
        // screen fades out and the splash is gone.
        boolean[] shown = new boolean[1];
        app.waitScreenHiddenSignal.add(e -> shown[0] = true);
        ModelTestEnv.waitFor(() -> app.isInitialized() && shown[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.splash_view).getVisibility());
        LocationManager manager = host.getModel().getLocationManager();
        String locationId = manager.resolveId(manager.getSelectedId());
        assertEquals(LocationInfoCollection.geti().get(locationId).getLandscapeId(),
                app.getSceneController().getStage().getLandscape().info.getId());

        // The TV screen has its landscape, reload and settings buttons.
        AppTabletScreenController screen = (AppTabletScreenController) app.getStageHolder().sceneView;
        assertEquals(3, (int) ModelTestEnv.readOn(app.getThreadController(), () -> {
            int buttons = 0;
            for (DisplayObject child : screen.getHud().getChildren()) {
                if (!(child instanceof DisplayObjectContainer)) continue;
                for (DisplayObject button : ((DisplayObjectContainer) child).getChildren()) {
                    if ("tv-button".equals(button.name) && button.isVisible()) buttons++;
                }
            }
            return buttons;
        }));

        // Back at the start of the screen opens the panel on the selected place, as the left key does.
        root.scrollToSelectedLocation();
        VerticalGridView list = activity.findViewById(R.id.location_list);
        assertNotEquals(-1, ((LocationAdapter) list.getAdapter()).indexOfLocation(locationId));
    }
}
