/*
 * Runs LocationSuggestionProvider.query on a content URI built the way the search framework builds
 * suggestion queries, against the model test environment's server. Each test reads the returned
 * cursor through the standard SearchManager columns. A match fills the name, the country and JSON
 * intent data. No match, or a failed request, gives a single row whose intent data is "error".
 * Two-character text gives an empty cursor and sends no request. setUp creates the environment and
 * initialises LocationServer before every test, and tearDown stops the environment.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import yo.lib.model.ModelTestEnv;
import yo.lib.model.server.LocationServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationSuggestionProviderTest {
    /**
     * A fresh environment per test; its server counts requests and can be told to fail, and it
     * must be stopped in tearDown.
     */
    private ModelTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
        LocationServer.init(RuntimeEnvironment.getApplication(), () -> "1");
    }

    @After
    public void tearDown() {
        env.stop();
    }

    /**
     * The typed text becomes the last path segment after SUGGEST_URI_PATH_QUERY; Uri.encode
     * escapes characters such as spaces or slashes, so "New York" stays one segment. A new
     * provider is made on every call, with projection, selection, arguments and sort order all
     * null.
     */
    private Cursor query(String text) {
        Uri uri = Uri.parse("content://yo.app.suggestions/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(text));
        return new LocationSuggestionProvider().query(uri, null, null, null, null);
    }

    @Test
    public void typedTextGivesServerSuggestionsWithTheirData() throws Exception {
        // "Par" has three characters, one more than the "Pa" that shortTextIsNotSearched expects
        // to be ignored.
        Cursor c = query("Par");
        assertTrue(c.moveToFirst());
        // TEXT_1 carries the place name and TEXT_2 the country code, while the intent data is a
        // JSON object whose geoname_id identifies the picked place.
        assertEquals("Paris", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        assertEquals("FR", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
        JSONObject picked = new JSONObject(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
        assertEquals("2988507", picked.getString("geoname_id"));
    }

    @Test
    public void unknownPlaceGivesNothingFoundRow() {
        Cursor c = query("Qwxyz");
        // Exactly one row although nothing matched, and its intent data marks it as the error row
        // rather than a place.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("error", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
    }

    @Test
    public void shortTextIsNotSearched() {
        // The request count is taken before the query; an equal count afterwards shows no request
        // went out, and the cursor is empty rather than holding an error row.
        int before = env.server.getRequestCount();
        assertEquals(0, query("Pa").getCount());
        assertEquals(before, env.server.getRequestCount());
    }

    @Test
    public void serverErrorGivesErrorRow() {
        // Only the next request fails, so "London", which is a real name, yields the error row
        // only because of the failure.
        env.server.failNext(1);
        Cursor c = query("London");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("error", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
    }
}
