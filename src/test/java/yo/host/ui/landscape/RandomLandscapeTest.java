/*
 * Follows the random landscape from the pick to an automatic switch. OrganizerSteps selects it
 * from its card; the test then reads the location's landscape id and the RandomLandscapeManager's
 * current and next ids. Meanwhile it runs due HostJobs by hand and advances the clock an hour at a
 * time. The stage is checked through waitStage and stageLandscapeId, and the download is proved by
 * the files under the directory that LandscapeServer resolves for the next id.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.ModelTestEnv.idleFor;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.app.R;
import yo.host.HostJobs;
import yo.host.RandomLandscapeManager;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.host.ui.landscape.card.LandscapeCardActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.LandscapeServer;

/**
 * The user taps the organizer's random landscape and Select on its card: the location takes the
 * random landscape and the stage shows the current one; the job that the pick scheduled asks the
 * landscape server for another and downloads it, and at the switch time the stage changes to the
 * downloaded landscape by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RandomLandscapeTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void pickedRandomLandscapeSwitchesToADownloadedOne() throws InterruptedException {
        OrganizerSteps user = new OrganizerSteps();
        user.open();
        user.tap("random", "#random");
        LandscapeCardActivity card = user.card();
        card.findViewById(R.id.select_button).performClick();
        user.close(card);

        LocationManager locations = YoHost.geti().getModel().getLocationManager();
        // The selected id goes through resolveCityId before the collection lookup, and the check
        // waits because the choice is applied asynchronously.
        waitWithClock(() -> "#random".equals(LocationInfoCollection.geti().get(locations.resolveCityId(locations.getSelectedId())).getLandscapeId()));
        RandomLandscapeManager manager = YoHost.geti().getShortcutManager().getRandomLandscapeManager();
        user.waitStage(manager.getCurrentId());
        // the download job that the pick scheduled; the switch comes at the next local midnight
        HostJobs jobs = new HostJobs();
        // Jobs run only when the test calls runDue, so each poll gives the download job a turn
        // until a next id appears.
        waitWithClock(() -> {
            jobs.runDue();
            return manager.getNextId() != null;
        });
        String next = manager.getNextId();
        // an hour of the clock at a time with a real pause, as the weather updater's loop guard
        // counts its calls in wall-clock time, until the stage shows the downloaded landscape
        for (int hour = 0; hour < 24 && !next.equals(user.stageLandscapeId()); hour++) {
            idleFor(3600 * 1000L);
            Thread.sleep(500);
        }
        // After the loop, waitStage confirms the switch, and the manager must now report the
        // downloaded landscape as its current one.
        user.waitStage(next);
        assertEquals(next, manager.getCurrentId());
        File dir = LandscapeServer.resolveFile("landscape/" + LandscapeServer.getShortId(next));
        // The photo and mask may still be arriving after the switch, so due jobs keep running
        // until both exist. The landscape file is checked only afterwards.
        waitWithClock(() -> {
            jobs.runDue();
            return new File(dir, "photo.jpg").exists() && new File(dir, "mask.png").exists();
        });
        assertTrue(new File(dir, "landscape.ywlj").exists());
    }
}
