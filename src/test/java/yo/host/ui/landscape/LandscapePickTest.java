package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.main.AppController;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.ui.landscape.actionmode.LandscapeViewModel;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

import org.robolectric.Shadows;

/**
 * The user opens the landscape organizer on the main screen, taps a built-in landscape, and on
 * its card taps Select: it becomes the landscape of the app's location and the stage loads it;
 * then again with another landscape.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapePickTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private MainActivity activity;
    private MainFragment fragment;

    @Before
    public void setUp() throws Exception {
        waitWithClock(YoHost.geti()::isLoadFinished);
        // The manifest's provider, which the device starts with the app, hands Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "yo.app.com.squareup.picasso");
    }

    @Test
    public void landscapeSelectedOnItsCardBecomesTheLocationsLandscapeAndTheStageLoadsIt() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);
        pick("com.yowindow.valley");
        pick("com.yowindow.village");
    }

    /**
     * Opens the organizer, taps the landscape in the list of built-in landscapes and Select on its card.
     */
    private void pick(String landscapeId) {
        fragment.getLandscapeOrganizerController().openLandscapeOrganizer(null, null);
        waitWithClock(() -> organizer() != null && organizer().isVisible() && organizer().getView().findViewById(R.id.list) != null);
        RecyclerView categories = organizer().getView().findViewById(R.id.list);
        List<CategoryViewItem> shown = ViewModelProviders.of(organizer()).get(LandscapeViewModel.class).getCategoriesLiveData().getValue();
        waitWithClock(() -> categories.findViewHolderForAdapterPosition(0) != null);
        CategoryViewItem nativeCategory = shown.get(0);
        assertEquals("native", nativeCategory.getId());
        int position = 0;
        while (!landscapeId.equals(nativeCategory.getItems().get(position).landscapeId)) position++;
        RecyclerView row = categories.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list);
        row.scrollToPosition(position);
        int shownPosition = position;
        waitWithClock(() -> row.findViewHolderForAdapterPosition(shownPosition) != null);
        row.findViewHolderForAdapterPosition(shownPosition).itemView.performClick();

        ShadowActivity main = Shadows.shadowOf(activity);
        Intent cardIntent = main.getNextStartedActivityForResult().intent;
        assertEquals(LandscapeCardActivity.class.getName(), cardIntent.getComponent().getClassName());
        LandscapeCardActivity card = Robolectric.buildActivity(LandscapeCardActivity.class, cardIntent).setup().get();
        waitWithClock(() -> card.findViewById(R.id.select_button) != null);
        View select = card.findViewById(R.id.select_button);
        select.performClick();
        main.receiveResult(cardIntent, Shadows.shadowOf(card).getResultCode(), Shadows.shadowOf(card).getResultIntent());

        LocationManager manager = YoHost.geti().getModel().getLocationManager();
        waitWithClock(() -> landscapeId.equals(LocationInfoCollection.geti().get(manager.resolveCityId(manager.getSelectedId())).getLandscapeId()));
        AppController app = fragment.getViewController();
        waitWithClock(() -> readOn(app.getThreadController(),
                () -> app.getStageHolder().sceneView.getYostage().getLandscape() != null
                        && landscapeId.equals(app.getStageHolder().sceneView.getYostage().getLandscape().info.getId())));
    }

    private Fragment organizer() {
        return fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container);
    }
}
