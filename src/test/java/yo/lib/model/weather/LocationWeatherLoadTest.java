/*
 * Selects a place by downloading its info and then selecting it on a new Location. It loads
 * current weather and forecast through their loadWeather tasks and compares the values with a
 * WeatherModel built from the server's gazetteer entry for that place. The expected values are
 * computed for the moments the app reports: the current weather's update time and the middle of
 * the first forecast interval. A second test moves the looper clock 15 hours past a forecast load
 * and checks that the forecast has expired.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.Gazetteer;
import server.WeatherModel;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherInterval;

/**
 * Current weather and forecast of a place, downloaded from the stand-in server through
 * WeatherManager into the Location's LocationWeather, read back as the app reads them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationWeatherLoadTest {
    private ModelTestEnv env;
    /**
     * The same manager is given to the info download and to each Location it selects.
     */
    private LocationManager manager;

    @Before
    public void setUp() throws Exception {
        env = new ModelTestEnv();
        manager = new LocationManager();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    private Location selectLocation(String id) {
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        Location location = new Location(manager, "test");
        // Selection takes the "gn:"-prefixed id under which downloaded infos are stored; the info
        // arrives asynchronously, hence the wait.
        location.select("gn:" + id);
        ModelTestEnv.waitFor(() -> location.getInfo() != null);
        return location;
    }

    private void checkPlace(String id) {
        Location location = selectLocation(id);
        Gazetteer.Place place = env.server.getGazetteer().byId(id);

        CurrentWeather current = location.weather.current;
        WeatherLoadTask currentTask = current.loadWeather(false);
        // Waiting for both the task and have() makes sure the values read below come from this
        // load.
        ModelTestEnv.waitFor(() -> currentTask.isFinished() && current.have());
        assertTrue(String.valueOf(currentTask.getError()), currentTask.isSuccess());
        // The model is built for the update time the app stored, so expected and loaded values are
        // taken for the same moment.
        WeatherModel expected = new WeatherModel(place, current.getUpdateTime());
        assertEquals(expected.temperature, current.weather.temperature.getValue(), 0.01);
        assertEquals(expected.clouds, current.weather.sky.clouds.getValue());
        assertEquals(expected.windSpeed, current.weather.wind.speed.getValue(), 0.01);
        // Humidity is compared through the formatted text: a model humidity of 70 must read as
        // "Humidity 70%".
        assertEquals("Humidity " + expected.humidity + "%", WeatherUtil.formatHumidity(current.weather));
        assertEquals(expected.pressure, current.weather.pressure.getValueSea(), 0.01);
        assertEquals("metar", current.getLastResponseProviderId());

        ForecastWeather forecast = location.weather.forecast;
        WeatherLoadTask forecastTask = forecast.loadWeather(false);
        ModelTestEnv.waitFor(() -> forecastTask.isFinished() && forecast.have());
        List<WeatherInterval> intervals = forecast.getForecastIntervals();
        assertTrue(intervals.size() > 48);
        WeatherInterval first = intervals.get(0);
        // Intervals are one hour (3600000 ms), so more than 48 of them cover over two days.
        assertEquals(3600000L, first.getEnd() - first.getStart());
        // 1800000 ms is 30 minutes, the middle of a one-hour interval, where the expected weather
        // is taken.
        WeatherModel expectedFirst = new WeatherModel(place, first.getStart() + 1800000L);
        assertEquals(expectedFirst.temperature, first.getWeather().temperature.getValue(), 0.01);
        assertEquals(expectedFirst.clouds, first.getWeather().sky.clouds.getValue());
        // A time one minute into the first interval must find that same interval.
        assertEquals(first, forecast.findForecastIntervalForGmt(first.getStart() + 60000L));
    }

    @Test
    public void currentAndForecastReachTheLocation() {
        checkPlace("2147714");
        // Each call downloads and selects its own Location on the shared manager.
        checkPlace("2640729");
    }

    @Test
    public void forecastExpiresFourteenHoursAfterItsUpdate() {
        ForecastWeather forecast = selectLocation("2147714").weather.forecast;
        WeatherLoadTask task = forecast.loadWeather(false);
        ModelTestEnv.waitFor(() -> task.isFinished() && forecast.have());
        assertFalse(forecast.isExpired());
        // 15 hours passes the fourteen-hour expiry by one hour. Only the looper clock is moved
        // here, and the assertion requires that alone to make isExpired true.
        ModelTestEnv.idleFor(15 * 3600000L);
        assertTrue(forecast.isExpired());
    }
}
