/*
 * Boots the host, then builds TvActivity and takes the AppController from the content fragment
 * docked in TvRootFragment. It waits for the controller to initialize and for the wait screen to
 * hide, then checks that the stage's landscape is the one listed for the selected location. It
 * then finds the visible TV buttons in the HUD on the app's thread and taps the third through the
 * surface view, which must start TvSettingsActivity for a result. Finally it opens the locations
 * panel and checks that the selected location is listed.
 */
package yo.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import androidx.leanback.widget.VerticalGridView;

import app.main.AppController;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.DisplayObjectContainer;
import rs.lib.mp.display.Point2;
import rs.lib.gl.control.UiControl;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.tv.settings.TvSettingsActivity;
import yo.tv.tablet.AppTabletScreenController;

/**
 * The TV activity opens as on a TV: the root fragment docks the TV content, which starts the app
 * in the TV role and loads the home landscape, the TV screen shows its buttons (settings opens on a tap), and the locations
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
        // The host must have finished loading without recording a startup error.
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
        // The selected id is resolved once here and used for both the landscape check and the
        // panel check.
        String locationId = manager.resolveId(manager.getSelectedId());
        assertEquals(LocationInfoCollection.geti().get(locationId).getLandscapeId(),
                app.getSceneController().getStage().getLandscape().info.getId());

        // The TV screen has its landscape, reload and settings buttons; a tap on settings opens them.
        AppTabletScreenController screen = (AppTabletScreenController) app.getStageHolder().sceneView;
        // readOn runs the block on the app's thread controller and hands its result back, so the
        // display tree is read on the thread that owns it.
        Point2 settings = ModelTestEnv.readOn(app.getThreadController(), () -> {
            List<DisplayObject> buttons = new ArrayList<>();
            for (DisplayObject child : screen.getHud().getChildren()) {
                // Only one level of containers under the HUD is searched for visible buttons named
                // tv-button.
                if (!(child instanceof DisplayObjectContainer)) continue;
                for (DisplayObject button : ((DisplayObjectContainer) child).getChildren()) {
                    if ("tv-button".equals(button.name) && button.isVisible()) buttons.add(button);
                }
            }
            assertEquals(3, buttons.size());
            UiControl button = (UiControl) buttons.get(2);
            // Converts the button's centre to global stage coordinates, which the touch events
            // then use.
            return button.localToGlobal(new Point2(button.getWidth() / 2, button.getHeight() / 2));
        });
        View surface = app.getStageHolder().surfaceView;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart and sharing one down time, form a single
        // tap.
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, settings.getX(), settings.getY(), 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, settings.getX(), settings.getY(), 0));
        // Peeking leaves the started intent in place so the assertion below can take it.
        ModelTestEnv.waitWithClock(() -> Shadows.shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(TvSettingsActivity.class.getName(),
                Shadows.shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Back at the start of the screen opens the panel on the selected place, as the left key does.
        root.scrollToSelectedLocation();
        VerticalGridView list = activity.findViewById(R.id.location_list);
        // indexOfLocation gives -1 when the adapter does not hold the location.
        assertNotEquals(-1, ((LocationAdapter) list.getAdapter()).indexOfLocation(locationId));
    }
}
