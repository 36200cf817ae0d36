/*
 * Runs LocationInfoDownloadTask against the server that ModelTestEnv starts and checks the
 * LocationInfo it yields. Id 524901 comes back as "gn:524901" with name, position, time zone, ICAO
 * and country. It is the very object then held in LocationInfoCollection. An id the server doesn't
 * know ends the task with an error set.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import yo.lib.model.ModelTestEnv;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationInfoDownloadTest {
    private ModelTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    private LocationInfo download(ServerLocationInfoRequest request) {
        // Passes null as the second argument; LocationWeatherLoadTest passes a LocationManager
        // there instead.
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, null);
        task.start();
        ModelTestEnv.waitFor(task::isFinished);
        // The task's error is the assertion message, so a failed download shows its cause.
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        return task.getInfo();
    }

    @Test
    public void locationInfoForIdIsDownloadedIntoTheCollection() {
        LocationInfo info = download(new ServerLocationInfoRequest("524901"));
        assertEquals("gn:524901", info.getId());
        assertEquals("Moscow", info.getName());
        assertEquals(55.75f, info.getEarthPosition().getLatitude(), 0.01f);
        assertEquals(3f, info.getTimeZone(), 0f);
        assertEquals("UUEE", info.getResolvedIcao());
        assertEquals("2017370", info.getCountryId());
        // assertSame, not assertEquals: the returned info must be the same instance the collection
        // stores under the gn: id.
        assertSame(info, LocationInfoCollection.geti().get("gn:524901"));
    }

    @Test
    public void unknownIdFinishesWithTheServersError() {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest("999"), null);
        task.start();
        ModelTestEnv.waitFor(task::isFinished);
        // Only the presence of an error is checked, not its text.
        assertNotNull(task.getError());
    }
}
