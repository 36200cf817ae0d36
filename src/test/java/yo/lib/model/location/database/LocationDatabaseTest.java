/*
 * Checks that LocationRepository writes downloaded and changed LocationInfo records to the options
 * database and that they read back intact. Each test starts the repository observing
 * LocationInfoCollection before downloading, so additions and changes to the collection reach the
 * database. The saves happen asynchronously, so the test polls LocationDao with
 * ModelTestEnv.waitFor until the expected entity appears. Every info read from the database gets
 * the main thread dispatcher before its getters are used.
 */
package yo.lib.model.location.database;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.core.SystemContext;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationDatabaseTest {
    private ModelTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
        // init() runs only when geti() has no instance yet, so later tests in the same JVM reuse
        // the existing database.
        if (OptionsDatabase.geti() == null) OptionsDatabase.init();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void changedLocationIsSavedAndReadBack() throws Exception {
        LocationRepository repository = new LocationRepository();
        // Observation begins before the download starts, so the repository sees the info being
        // added.
        repository.observeLocationInfoCollection();
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest("703448"), null);
        task.start();
        ModelTestEnv.waitFor(task::isFinished);

        LocationInfo info = LocationInfoCollection.geti().get("gn:703448");
        info.setLandscapeId("com.yowindow.town");
        // apply() follows the setter; the poll below waits for the saved entity to carry this
        // landscape id.
        info.apply();
        LocationDao dao = OptionsDatabase.geti().locationDao();
        // The location is saved once when it is added and again with the change.
        ModelTestEnv.waitFor(() -> {
            // While only the first save exists the landscape id doesn't match, so polling goes on
            // until the changed record is stored.
            LocationEntity entity = dao.getEntity("gn:703448");
            if (entity == null) return false;
            // As LocationRepository.readFromDatabase does with infos it reads.
            entity.locationInfo.setThreadController(SystemContext.getInstance().mainThreadDispatcher);
            return "com.yowindow.town".equals(entity.locationInfo.getLandscapeId());
        });

        LocationInfo read = dao.getEntity("gn:703448").locationInfo;
        // Each entity that getEntity returns is given the dispatcher before use, the same as
        // inside the poll.
        read.setThreadController(SystemContext.getInstance().mainThreadDispatcher);
        assertEquals("Kyiv", read.getName());
        assertEquals(2f, read.getTimeZone(), 0f);
        assertEquals(30.52f, read.getEarthPosition().getLongitude(), 0.01f);
        assertEquals("UKBB", read.getResolvedIcao());
        assertEquals("com.yowindow.town", read.getLandscapeId());
    }

    @Test
    public void downloadedLocationIsSavedWithoutAChange() throws Exception {
        LocationRepository repository = new LocationRepository();
        repository.observeLocationInfoCollection();
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest("360630"), null);
        task.start();
        ModelTestEnv.waitFor(task::isFinished);

        LocationDao dao = OptionsDatabase.geti().locationDao();
        // Nothing is changed here, so the save made when the info was added is the only one
        // expected.
        ModelTestEnv.waitFor(() -> dao.getEntity("gn:360630") != null);
        LocationInfo read = dao.getEntity("gn:360630").locationInfo;
        read.setThreadController(SystemContext.getInstance().mainThreadDispatcher);
        assertEquals("Cairo", read.getName());
    }
}
