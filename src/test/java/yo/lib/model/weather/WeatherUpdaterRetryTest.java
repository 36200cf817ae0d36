/*
 * Makes the server fail its next two requests, turns on auto-update for a location's current
 * weather and steps time forward to see when requests are repeated. pass() moves DateUtil's fixed
 * time and the looper clock together. tearDown puts DateUtil back with setFixedTime(0) before
 * stopping the environment. Request counts are compared against before, so requests made while
 * downloading the location info are not counted.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.mp.time.DateUtil;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.weather.CurrentWeather;

/**
 * A failing server is asked again after 5 s, then after 10 s (the updater's server retry rule).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeatherUpdaterRetryTest {
    private ModelTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
    }

    @After
    public void tearDown() {
        DateUtil.setFixedTime(0);
        env.stop();
    }

    /**
     * Moves the model's clock and the main looper's clock together.
     */
    private void pass(long ms) {
        // For example, pass(4000) moves DateUtil.now() and the looper clock each by 4000 ms, so
        // delayed posts that fall due within those 4 s run.
        DateUtil.setFixedTime(DateUtil.now() + ms);
        ModelTestEnv.idleFor(ms);
    }

    /**
     * Runs the main looper until the failed load has ended: the server counts a request before it
     * answers, and the cache times the error when the app has read the answer, which the next
     * pass() would otherwise move on.
     */
    private static void waitLoadEnd(Location location) {
        ModelTestEnv.waitFor(() -> WeatherManager.geti().findWeatherTask(location.getMainId(), "current", null) == null);
    }

    @Test
    public void serverErrorsAreRetriedAfterGrowingPauses() {
        LocationManager manager = new LocationManager();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2988507"), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        Location location = new Location(manager, "test");
        location.select("gn:2988507");
        ModelTestEnv.waitFor(() -> location.getInfo() != null);
        int before = env.server.getRequestCount();
        // The time is fixed to the whole second of the real clock, so every pass() steps from an
        // exact second.
        DateUtil.setFixedTime(System.currentTimeMillis() / 1000 * 1000);

        // Two failures, then a success: requests before+1 and before+2 fail, and before+3 is
        // answered.
        env.server.failNext(2);
        CurrentWeather current = location.weather.current;
        current.setAutoUpdate(true);
        ModelTestEnv.waitFor(() -> env.server.getRequestCount() == before + 1);
        waitLoadEnd(location);
        // 4000 ms after the first failure is short of the 5 s pause, so the count must not change.
        // The next 1500 ms brings the total to 5.5 s, and the second request follows.
        pass(4000);
        assertEquals(before + 1, env.server.getRequestCount());
        pass(1500);
        ModelTestEnv.waitFor(() -> env.server.getRequestCount() == before + 2);
        waitLoadEnd(location);
        // After the second failure, 9000 ms stays under the 10 s pause. The next 1500 ms reaches
        // 10.5 s, when the third request is made and succeeds.
        pass(9000);
        assertEquals(before + 2, env.server.getRequestCount());
        pass(1500);
        ModelTestEnv.waitFor(current::have);
        assertEquals(before + 3, env.server.getRequestCount());
        // The successful third answer must have supplied a temperature.
        assertTrue(current.weather.temperature.isProvided());
    }
}
