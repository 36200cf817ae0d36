package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnv.idleFor;
import static yo.lib.model.ModelTestEnv.readOn;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import androidx.lifecycle.ViewModelProviders;

import java.io.File;
import java.util.List;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.core.BuildFlags;
import app.main.AppController;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.HostJobs;
import yo.host.RandomLandscapeManager;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.ui.landscape.actionmode.LandscapeViewModel;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.model.server.LandscapeServer;

/**
 * The user picks the random landscape in the organizer: the stage shows the current one, the job
 * that the pick scheduled asks the landscape server for another and downloads it, and at the
 * switch time the stage changes to the downloaded landscape by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RandomLandscapeTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private final boolean directSelection = BuildFlags.directSelection;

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

    private static Landscape stageLandscape(AppController app) {
        return readOn(app.getThreadController(), () -> app.getStageHolder().sceneView.getYostage().getLandscape());
    }

    @Test
    public void pickedRandomLandscapeSwitchesToADownloadedOne() {
        waitWithClock(YoHost.geti()::isLoadFinished);
        Robolectric.setupContentProvider(PicassoProvider.class, "yo.app.com.squareup.picasso");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        MainFragment fragment = (MainFragment) activity.getCurrentFragment();
        waitWithClock(fragment::isAppReady);
        AppController app = fragment.getViewController();

        BuildFlags.directSelection = true;
        fragment.getLandscapeOrganizerController().openLandscapeOrganizer(null, null);
        waitWithClock(() -> fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container) != null);
        LandscapeViewModel viewModel = ViewModelProviders.of(
                fragment.getChildFragmentManager().findFragmentById(R.id.landscape_organizer_container)).get(LandscapeViewModel.class);
        waitWithClock(() -> viewModel.getCategoriesLiveData().getValue() != null
                && find(viewModel.getCategoriesLiveData().getValue(), "#random") != null);
        viewModel.onItemClick(0, find(viewModel.getCategoriesLiveData().getValue(), "#random"));

        RandomLandscapeManager manager = YoHost.geti().getShortcutManager().getRandomLandscapeManager();
        String first = manager.getCurrentId();
        waitWithClock(() -> stageLandscape(app) != null && first.equals(stageLandscape(app).info.getId()));
        // the download job that the pick scheduled; the switch comes at the next local midnight
        HostJobs jobs = new HostJobs();
        waitWithClock(() -> {
            jobs.runDue();
            return manager.getNextId() != null;
        });
        String next = manager.getNextId();
        idleFor(24 * 3600 * 1000L);
        waitWithClock(() -> next.equals(stageLandscape(app).info.getId()));
        assertEquals(next, manager.getCurrentId());
        // stand-in landscape 1 of airport, seaside, station
        assertEquals("Airport", stageLandscape(app).info.getManifest().getName());
        File dir = LandscapeServer.resolveFile("landscape/" + LandscapeServer.getShortId(next));
        waitWithClock(() -> {
            jobs.runDue();
            return new File(dir, "photo.jpg").exists() && new File(dir, "mask.png").exists();
        });
        assertTrue(new File(dir, "landscape.ywlj").exists());
    }
}
