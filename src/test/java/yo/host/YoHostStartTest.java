/*
 * Two tests against a host started by the Application under StandInSetting. The first checks the
 * ready hooks and that ServerConfig points at the server. It then detects the home from the
 * address, loads its current weather and compares the temperature with the server's own
 * WeatherModel for that place. Finally it loads a second place and checks its observing station.
 * The second test loads a place's weather, then polls the options database until the stored
 * location info holds the station.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.SystemContext;
import app.server.config.ServerConfig;
import server.Gazetteer;
import server.WeatherModel;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.database.OptionsDatabase;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.database.LocationEntity;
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
    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Test
    public void hostLoadsAndHomeWeatherComesFromTheStandIn() {
        YoHost host = YoHost.geti();
        List<String> calls = new ArrayList<>();
        // The list is still empty right after registering, which shows that whenReady deferred the
        // callback while the load was running.
        host.whenReady(() -> calls.add("waited"));
        assertTrue(calls.isEmpty());
        ModelTestEnv.waitFor(host::isLoadFinished);
        assertNull(host.startupError);
        assertEquals(Arrays.asList("waited"), calls);
        // Once the load has finished, runAfterHostReady calls back synchronously, so the list
        // grows before the next line.
        host.runAfterHostReady(() -> calls.add("at once"));
        assertEquals(Arrays.asList("waited", "at once"), calls);
        assertEquals(standIn.server.getUrl(), ServerConfig.requireInstance().getServerUrl());

        LocationManager manager = host.getModel().getLocationManager();
        // The detected info becomes the first location and apply commits it. resolveHomeId then
        // gives the home's id, whose "gn:" prefix is stripped below to find the place in the
        // gazetteer.
        LocationInfoDownloadTask detect = manager.startIpLocationDetectTask();
        ModelTestEnv.waitFor(detect::isFinished);
        assertTrue(String.valueOf(detect.getError()), detect.isSuccess());
        manager.addFirstAutoDetectedLocation(detect.getInfo());
        manager.apply();
        String homeId = manager.resolveHomeId();

        // getInfo stays null until the info for the "#home" selection has been resolved, so the
        // test polls for it.
        Location home = new Location(manager, "home");
        home.select("#home");
        ModelTestEnv.waitFor(() -> home.getInfo() != null);
        CurrentWeather current = home.weather.current;
        WeatherLoadTask task = current.loadWeather(false);
        // Waits until the task has finished and current.have() is true.
        ModelTestEnv.waitFor(() -> task.isFinished() && current.have());
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        Gazetteer.Place place = standIn.server.getGazetteer().byId(homeId.replace("gn:", ""));
        // The expected model is built from the same place and the weather's update time, so the
        // values match whatever time the server used. The tolerance is 0.01.
        WeatherModel expected = new WeatherModel(place, current.getUpdateTime());
        assertEquals(expected.temperature, current.weather.temperature.getValue(), 0.01);

        // a place that no other test loads (the home's weather may stand in the cache of an earlier
        // test): its current weather names the observing station, known with its name and position
        Gazetteer.Place newYork = standIn.server.getGazetteer().byId("5128581");
        // The place's info is downloaded by its plain id before the location selects it under
        // "gn:" plus that id.
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new ServerLocationInfoRequest(newYork.id), manager);
        info.start();
        ModelTestEnv.waitFor(info::isFinished);
        Location other = new Location(manager, "other");
        other.select("gn:" + newYork.id);
        ModelTestEnv.waitFor(() -> other.getInfo() != null);
        other.weather.current.loadWeather(false);
        // The test waits for the station to appear in the server info, not for the weather task.
        ModelTestEnv.waitFor(() -> other.getInfo().getServerInfo().getStationInfo() != null);
        StationInfo station = other.getInfo().getServerInfo().getStationInfo();
        // The station's id and name are compared as one string with the place's icao code and
        // name; its longitude must match within 0.001.
        assertEquals(newYork.icao + " " + newYork.name, station.getId() + " " + station.getName());
        assertEquals(newYork.longitude, station.getEarthPosition().getLongitude(), 0.001);
    }

    /**
     * Returns null while no row exists for the id. The main thread dispatcher is set on the stored
     * info before its server info is read.
     */
    private static StationInfo storedStation(String id) {
        LocationEntity entity = OptionsDatabase.geti().locationDao().getEntity(id);
        if (entity == null) return null;
        // As LocationRepository.readFromDatabase does with infos it reads.
        entity.locationInfo.setThreadController(SystemContext.getInstance().mainThreadDispatcher);
        return entity.locationInfo.getServerInfo().getStationInfo();
    }

    @Test
    public void stationOfALocationIsReadBackFromTheDatabase() {
        YoHost host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
        LocationManager manager = host.getModel().getLocationManager();
        // a place that no other test loads: its current weather names the observing station
        Gazetteer.Place losAngeles = standIn.server.getGazetteer().byId("5368361");
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new ServerLocationInfoRequest(losAngeles.id), manager);
        info.start();
        ModelTestEnv.waitFor(info::isFinished);
        Location location = new Location(manager, "other");
        location.select("gn:" + losAngeles.id);
        ModelTestEnv.waitFor(() -> location.getInfo() != null);
        location.weather.current.loadWeather(false);
        ModelTestEnv.waitFor(() -> location.getInfo().getServerInfo().getStationInfo() != null);

        // as the next start reads the location from the table
        ModelTestEnv.waitFor(() -> storedStation("gn:" + losAngeles.id) != null);
        StationInfo station = storedStation("gn:" + losAngeles.id);
        assertEquals(losAngeles.icao + " " + losAngeles.name, station.getId() + " " + station.getName());
    }
}
