/*
 * Checks the location migration on a first start. After the host's load, waited for with the clock
 * advancing, no startup error is recorded and no migration from options is still needed. The
 * location table must also hold an entity for "gn:2640729".
 */
package yo.host.migration2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.database.LocationRepository;

/**
 * A first start finds the location table empty, so the locations migrate: the default place goes into
 * the table, and the next start reads its locations from the table.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationMigrationTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void firstStartFillsTheLocationTable() {
        waitWithClock(YoHost.geti()::isLoadFinished);
        assertNull(YoHost.geti().startupError);
        assertFalse(LocationRepository.migrationFromOptionsNeeded());
        assertNotNull(OptionsDatabase.geti().locationDao().getEntity("gn:2640729"));
    }
}
