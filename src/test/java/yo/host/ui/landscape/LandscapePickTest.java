package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import androidx.lifecycle.ViewModelProviders;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import com.squareup.picasso.PicassoProvider;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import app.core.BuildFlags;
import app.main.AppController;
import rs.lib.mp.dispatch.Controller;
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
        waitFor(YoHost.geti()::isLoadFinished);
        // The manifest's provider, which the device starts with the app, hands Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider.class, "yo.app.com.squareup.picasso");
    }

    @After
    public void tearDown() {
        BuildFlags.directSelection = directSelection;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The stage lives on its own thread: it is read there.
     */
    private static <T> T onItsThread(Controller thread, Supplier<T> read) {
        AtomicReference<Object[]> box = new AtomicReference<>();
        thread.postDeferred(() -> {
            box.set(new Object[] {read.get()});
            return Unit.INSTANCE;
        });
        waitFor(() -> box.get() != null);
        return (T) box.get()[0];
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
        waitFor(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitFor(fragment::isAppReady);
        AppController app = fragment.getViewController();

        // the overflow menu's "Landscape" item; a tap chooses at once (the card has no select action)
        BuildFlags.directSelection = true;
        fragment.getLandscapeOrganizerController().openLandscapeOrganizer(null, null);
        waitFor(() -> fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) != null);
        LandscapeViewModel viewModel = ViewModelProviders.of(
                fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container)).get(LandscapeViewModel.class);
        waitFor(() -> viewModel.getCategoriesLiveData().getValue() != null
                && find(viewModel.getCategoriesLiveData().getValue(), VALLEY) != null);
        viewModel.onItemClick(0, find(viewModel.getCategoriesLiveData().getValue(), VALLEY));

        LocationManager manager = YoHost.geti().getModel().getLocationManager();
        waitFor(() -> VALLEY.equals(LocationInfoCollection.geti().get(manager.resolveCityId(manager.getSelectedId())).getLandscapeId()));
        waitFor(() -> onItsThread(app.getThreadController(),
                () -> app.getStageHolder().sceneView.getYostage().getLandscape() != null
                        && VALLEY.equals(app.getStageHolder().sceneView.getYostage().getLandscape().info.getId())));
    }
}
