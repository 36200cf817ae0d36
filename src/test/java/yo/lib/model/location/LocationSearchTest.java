package yo.lib.model.location;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.server.config.ServerConfig;
import rs.lib.mp.json.JsonDownloadTask;
import rs.lib.mp.json.JsonUtils;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.server.LocationServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationSearchTest {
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

    private List<String> search(String term) {
        String url = LocationServer.geti().composeLocationSearchUrl(ServerConfig.requireInstance().getLocationServerUrl(), term, "en", 10, "search");
        JsonDownloadTask task = new JsonDownloadTask(url);
        task.start();
        ModelTestEnv.waitFor(task::isFinished);
        List<String> names = new ArrayList<>();
        for (JsonElement item : (JsonArray) task.getJson()) {
            names.add(JsonUtils.getString((JsonObject) item, "value") + " " + LocationUtil.normalizeId(JsonUtils.getString((JsonObject) item, "geoname_id")));
        }
        return names;
    }

    @Test
    public void searchReturnsThePlacesThatMatch() {
        assertEquals(List.of("London, GB gn:2643743", "Los Angeles, US gn:5368361"), search("lo"));
        assertEquals(List.of("Rio de Janeiro, BR gn:3451190"), search("janeiro"));
        assertEquals(List.of(), search("zz"));
    }
}
