package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import kotlinx.serialization.json.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.jsonload.JsonUtil;
import rs.lib.mp.json.JsonUtils;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.database.LocationRepository;
import yo.lib.model.repository.Options;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.weather.WeatherManager;

/**
 * The model's part of the host start-up, in YoHost's order, on the main thread: repositories and
 * database, stored locations, weather providers from the options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelStartTest {
    private ModelTestEnv env;

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
    }

    @After
    public void tearDown() {
        WeatherManager.geti().readJson(null);
        env.stop();
    }

    @Test
    public void startUpReadsStoredLocationsAndWeatherProviders() throws Exception {
        if (YoRepository.geti() == null) YoRepository.init();
        if (OptionsDatabase.geti() == null) OptionsDatabase.init();
        // HostConfig.initialize reads the stored locations on the main thread.
        YoRepository.geti().getLandscapeRepository().readFromDatabase();
        LocationRepository.migrationFromOptionsNeeded();
        YoRepository.geti().getLocationRepository().readFromDatabase();
        assertNotNull(LocationInfoCollection.geti().getOrNull("gn:2640729"));

        Options options = Options.instantiate(RuntimeEnvironment.getApplication().getFilesDir() + "/options.json");
        options.setJson(new JSONObject("{\"weather\": {\"currentProviderId\": \"owm\", \"firstHomeProviders\": {\"firstHomeId\": \"gn:2640729\", \"forecastProviderId\": \"foreca\"}}}"));
        options.setLoaded(true);
        JSONObject weather = JsonUtil.getObject(Options.getRead().getJson(), "weather");
        WeatherManager.geti().readJson((JsonObject) JsonUtils.parse(weather.toString()));
        assertEquals("owm", WeatherManager.geti().resolveProviderId("current"));
        assertEquals("foreca", WeatherManager.geti().resolveProviderId("forecast"));
    }
}
