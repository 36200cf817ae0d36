package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.server.config.ServerConfig;
import rs.lib.core.Debug2;
import server.Gazetteer;
import server.StandInServer;
import server.WeatherModel;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.weather.WeatherLoadTask;

/**
 * The app's start as the manifest's Application runs it: YoHost loads (remote config, locale,
 * options, model), runs what waited for it, points the servers at the stand-in through the stored
 * server address setting, and the first home, detected from the address, gets its weather from
 * the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class YoHostStartTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        // The setting as the debug menu's "Server URL" stores it; the host reads it while it
        // loads the options, which starts once the main looper runs.
        File options = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        try (FileWriter writer = new FileWriter(options)) {
            writer.write(new JSONObject().put("debug", new JSONObject().put("serverUrl", server.getUrl())).toString());
        }
        Debug2.useBetaServer = true;
    }

    @After
    public void tearDown() {
        Debug2.useBetaServer = false;
        server.stop();
    }

    @Test
    public void hostLoadsAndHomeWeatherComesFromTheStandIn() {
        YoHost host = YoHost.geti();
        List<String> calls = new ArrayList<>();
        host.whenReady(() -> calls.add("waited"));
        assertTrue(calls.isEmpty());
        ModelTestEnv.waitFor(host::isLoadFinished);
        assertNull(host.startupError);
        assertEquals(Arrays.asList("waited"), calls);
        host.runAfterHostReady(() -> calls.add("at once"));
        assertEquals(Arrays.asList("waited", "at once"), calls);
        assertEquals(server.getUrl(), ServerConfig.requireInstance().getServerUrl());

        LocationManager manager = host.getModel().getLocationManager();
        LocationInfoDownloadTask detect = manager.startIpLocationDetectTask();
        ModelTestEnv.waitFor(detect::isFinished);
        assertTrue(String.valueOf(detect.getError()), detect.isSuccess());
        manager.addFirstAutoDetectedLocation(detect.getInfo());
        manager.apply();
        String homeId = manager.resolveHomeId();

        Location home = new Location(manager, "home");
        home.select("#home");
        ModelTestEnv.waitFor(() -> home.getInfo() != null);
        CurrentWeather current = home.weather.current;
        WeatherLoadTask task = current.loadWeather(false);
        ModelTestEnv.waitFor(() -> task.isFinished() && current.have());
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        Gazetteer.Place place = server.getGazetteer().byId(homeId.replace("gn:", ""));
        WeatherModel expected = new WeatherModel(place, current.getUpdateTime());
        assertEquals(expected.temperature, current.weather.temperature.getValue(), 0.01);
    }
}
