/*
 * Starts the main activity, opens the landscape organizer and reads its view model. The first test
 * checks the names in the showcase category. The second stops the server held by the
 * StandInSetting rule and checks that the showcase load state ends collapsed.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import androidx.lifecycle.ViewModelProviders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.squareup.picasso.PicassoProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.ui.landscape.actionmode.LandscapeViewModel;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;

/**
 * The user opens the landscape organizer: its showcase category, asked of the landscape server
 * through the server address setting, lists the stand-in's landscapes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseCategoryTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    /**
     * A null category list counts as empty. Only the category titled "Landscapes" is read, and
     * each item's previewUrl is collected.
     */
    private static List<String> showcaseNames(List<CategoryViewItem> categories) {
        List<String> names = new ArrayList<>();
        for (CategoryViewItem category : categories == null ? new ArrayList<CategoryViewItem>() : categories) {
            if (!"Landscapes".equals(category.getTitle())) continue;
            for (LandscapeViewItem item : category.getItems()) names.add(item.previewUrl);
        }
        return names;
    }

    private static LandscapeViewModel openOrganizer(MainFragment fragment) {
        fragment.getLandscapeOrganizerController().openLandscapeOrganizer(null, null);
        // The organizer opens as a child fragment, asynchronously.
        waitWithClock(() -> fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) != null);
        // Scoped to the organizer fragment, so this is the same view model the organizer uses.
        return ViewModelProviders.of(
                fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container)).get(LandscapeViewModel.class);
    }

    private static MainFragment start() {
        waitWithClock(YoHost.geti()::isLoadFinished);
        // Registers Picasso's content provider under its authority before the activity is built.
        Robolectric.setupContentProvider(PicassoProvider.class, "yo.app.com.squareup.picasso");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        // Waits for the host load, the main fragment and app readiness, in that order.
        waitWithClock(fragment::isAppReady);
        return fragment;
    }

    @Test
    public void organizerListsTheShowcaseOfTheStandIn() {
        LandscapeViewModel viewModel = openOrganizer(start());
        // The categories load asynchronously, so the assertion waits for a non-empty showcase.
        waitWithClock(() -> !showcaseNames(viewModel.getCategoriesLiveData().getValue()).isEmpty());
        // stubs/server/appdata/landscape: airport, seaside, station; showcase ids 1, 2, 3
        assertEquals(Arrays.asList("Airport", "Seaside", "Station"), showcaseNames(viewModel.getCategoriesLiveData().getValue()));
    }

    /**
     * With the landscape server out of reach and no showcase stored, the showcase load ends as a
     * load error (the panel that offers a retry), not as a finished load with nothing to show.
     */
    @Test
    public void showcaseThatCannotBeLoadedEndsAsALoadError() {
        // Stopped before start, so the first showcase request already fails.
        standIn.server.stop();
        LandscapeViewModel viewModel = openOrganizer(start());
        // Waits until a state exists and is no longer expanded, then requires it to be collapsed.
        waitWithClock(() -> viewModel.getShowcaseLoadStateLiveData().getValue() != null
                && !viewModel.getShowcaseLoadStateLiveData().getValue().isExpanded());
        assertTrue(viewModel.getShowcaseLoadStateLiveData().getValue().isCollapsed());
    }
}
