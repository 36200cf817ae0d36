/*
 * Starts YoHost and MainActivity the way the system does and checks the main screen. The surface
 * view must be attached, the home location's landscape must match the stage's, and current weather
 * must arrive. Model and stage values are read through onGlThread, which queues a check on the
 * surface view's GL thread and waits until it is done.
 */
package yo.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.main.AppController;
import yo.app.R;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.Location;

/**
 * The app starts as a user starts it: the manifest's Application loads YoHost with the servers
 * pointed at the stand-in, MainActivity opens MainFragment with the stage view, the home location
 * gets its default landscape and its weather from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void mainScreenShowsStageWithDefaultLandscapeAndWeather() {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        // The assertion message is the error's own text, so a failed start shows its cause.
        assertNull(String.valueOf(host.startupError), host.startupError);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainFragment is looked up in the dock container.
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        assertNotNull(fragment);
        AppController app = fragment.getApp();
        assertNotNull(app.getStageHolder().surfaceView);
        // A parent shows the view was put into the layout.
        assertNotNull(app.getStageHolder().surfaceView.getParent());

        ModelTestEnv.waitFor(() -> app.getModel() != null);
        Location location = app.getModel().getLocation();
        // Info, stage and landscape can arrive in any order, so all three are checked in one read
        // on the GL thread.
        ModelTestEnv.waitFor(() -> onGlThread(app, () -> location.getInfo() != null
                && app.getSceneController().getStage() != null
                && app.getSceneController().getStage().getLandscape() != null));
        // Compares ids, not objects.
        assertTrue(onGlThread(app, () -> location.getInfo().getLandscapeId()
                .equals(app.getSceneController().getStage().getLandscape().info.getId())));

        ModelTestEnv.waitFor(() -> onGlThread(app, () -> location.weather.current.have()));
    }

    /** A link from another app names it by package (a referrer name with no scheme). */
    @Test
    public void mainScreenOpensFromAnotherAppsLink() {
        ModelTestEnv.waitFor(YoHost.geti()::isLoadFinished);
        // The referrer is a bare package name with no scheme.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(Intent.EXTRA_REFERRER_NAME, "com.example.browser");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.dock);
        // Reaching app-ready shows that such a referrer does not stop startup.
        ModelTestEnv.waitFor(fragment::isAppReady);
    }

    /** The model lives on the stage's GL thread: the check runs there. */
    static boolean onGlThread(AppController app, BooleanSupplier check) {
        // A FutureTask is a Runnable, so queueEvent can run it, and it keeps the result or
        // exception for get.
        FutureTask<Boolean> task = new FutureTask<>(check::getAsBoolean);
        app.getStageHolder().surfaceView.queueEvent(task);
        // Waits through ModelTestEnv.waitFor, so the get below returns at once.
        ModelTestEnv.waitFor(task::isDone);
        try {
            return task.get();
        } catch (Exception e) {
            // An exception from the check fails the test as an AssertionError carrying the cause.
            throw new AssertionError(e);
        }
    }
}
