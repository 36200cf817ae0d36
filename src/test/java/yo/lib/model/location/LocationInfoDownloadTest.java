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
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, null);
        task.start();
        ModelTestEnv.waitFor(task::isFinished);
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        return task.getInfo();
    }

    @Test
    public void locationInfoForIdIsDownloadedIntoTheCollection() {
        LocationInfo info = download(new ServerLocationInfoRequest("2950159"));
        assertEquals("gn:2950159", info.getId());
        assertEquals("Berlin", info.getName());
        assertEquals(52.52f, info.getEarthPosition().getLatitude(), 0.01f);
        assertEquals(1f, info.getTimeZone(), 0f);
        assertEquals("EDDB", info.getResolvedIcao());
        assertEquals("2921044", info.getCountryId());
        assertSame(info, LocationInfoCollection.geti().get("gn:2950159"));
    }

    @Test
    public void unknownIdFinishesWithTheServersError() {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest("999"), null);
        task.start();
        ModelTestEnv.waitFor(task::isFinished);
        assertNotNull(task.getError());
    }
}
