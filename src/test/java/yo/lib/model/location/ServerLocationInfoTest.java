/*
 * Parses server location JSON that has no season map into ServerLocationInfo. It then checks the
 * season map readJson produces by looking up the season at noon UTC on given dates. A place at
 * positive latitude gets summer in July, winter in January and autumn in October. A place at
 * negative latitude gets the reverse, with autumn in April.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import kotlinx.serialization.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.mp.json.JsonUtils;
import yo.lib.model.location.climate.SeasonMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerLocationInfoTest {

    private static String seasonOn(SeasonMap map, String date) {
        // Noon UTC keeps the instant on the given calendar day for time zone offsets of up to
        // twelve hours. findSeasonIndex gives an index into getSequence(), and that entry's
        // seasonId names the season.
        int index = map.findSeasonIndex(java.time.Instant.parse(date + "T12:00:00Z").toEpochMilli());
        return map.getSequence().get(index).seasonId;
    }

    @Test
    public void locationWithoutSeasonMapGetsTheDefaultSeasons() {
        ServerLocationInfo info = new ServerLocationInfo();
        // The JSON has an empty landscape list and no season data, so readJson must succeed and
        // the season map must come from defaults.
        assertTrue(info.readJson((JsonObject) JsonUtils.parse(
                "{\"id\": \"2950159\", \"name\": \"Berlin\", \"path\": \"2921044/2950157/2950159\", \"latitude\": \"52.52\", \"longitude\": \"13.40\", \"e_time_zone\": \"+01:00\", \"landscapes\": {\"l\": []}}")));
        assertEquals("summer", seasonOn(info.getSeasonMap(), "2024-07-01"));
        assertEquals("winter", seasonOn(info.getSeasonMap(), "2024-01-15"));
        assertEquals("autumn", seasonOn(info.getSeasonMap(), "2024-10-20"));
    }

    @Test
    public void southernLocationWithoutSeasonMapHasWinterInJuly() {
        ServerLocationInfo info = new ServerLocationInfo();
        assertTrue(info.readJson((JsonObject) JsonUtils.parse(
                "{\"id\": \"2147714\", \"name\": \"Sydney\", \"path\": \"2077456/2155400/2147714\", \"latitude\": \"-33.87\", \"longitude\": \"151.21\", \"e_time_zone\": \"+10:00\", \"landscapes\": {\"l\": []}}")));
        // With latitude -33.87 the same months give the opposite seasons from the northern case.
        assertEquals("winter", seasonOn(info.getSeasonMap(), "2024-07-01"));
        assertEquals("summer", seasonOn(info.getSeasonMap(), "2024-01-15"));
        assertEquals("autumn", seasonOn(info.getSeasonMap(), "2024-04-20"));
    }
}
