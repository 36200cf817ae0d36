package yo.host.ui.landscape;

import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import androidx.lifecycle.ViewModelProviders;

import java.util.List;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.BuildFlags;
import app.main.AppController;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.ui.landscape.actionmode.LandscapeViewModel;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The user opens the landscape organizer on the main screen and taps a built-in landscape: it
 * becomes the landscape of the app's location and the stage loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapePickTest {
    private static final String VALLEY = "com.yowindow.valley";
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private final boolean directSelection = BuildFlags.directSelection;

    @Before
    public void setUp() throws Exception {
        waitWithClock(YoHost.geti()::isLoadFinished);
        // The manifest's provider, which the device starts with the app, hands Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "yo.app.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        BuildFlags.directSelection = directSelection;
    }

    private static LandscapeViewItem find(List<CategoryViewItem> categories, String landscapeId) {
        for (CategoryViewItem category : categories) {
            for (LandscapeViewItem item : category.getItems()) {
                if (landscapeId.equals(item.landscapeId)) return item;
            }
        }
        return null;
    }

    @Test
    public void tappedLandscapeBecomesTheLocationsLandscapeAndTheStageLoadsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);
        AppController app = fragment.getViewController();

        // the overflow menu's "Landscape" item; a tap chooses at once (the card has no select action)
        BuildFlags.directSelection = true;
        fragment.getLandscapeOrganizerController().openLandscapeOrganizer(null, null);
        waitWithClock(() -> fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) != null);
        LandscapeViewModel viewModel = ViewModelProviders.of(
                fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container)).get(LandscapeViewModel.class);
        waitWithClock(() -> viewModel.getCategoriesLiveData().getValue() != null
                && find(viewModel.getCategoriesLiveData().getValue(), VALLEY) != null);
        viewModel.onItemClick(0, find(viewModel.getCategoriesLiveData().getValue(), VALLEY));

        LocationManager manager = YoHost.geti().getModel().getLocationManager();
        waitWithClock(() -> VALLEY.equals(LocationInfoCollection.geti().get(manager.resolveCityId(manager.getSelectedId())).getLandscapeId()));
        waitWithClock(() -> readOn(app.getThreadController(),
                () -> app.getStageHolder().sceneView.getYostage().getLandscape() != null
                        && VALLEY.equals(app.getStageHolder().sceneView.getYostage().getLandscape().info.getId())));
    }
}
