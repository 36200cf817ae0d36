package yo.notification.rain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.Gazetteer;
import server.WeatherModel;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherLoadTask;

/**
 * The morning rain check of the home location, run as its notification worker runs it, with the
 * weather of the stand-in server: a home with rain left today gets the umbrella notification
 * (id 32), a dry home gets none.
 */
@RunWith(RobolectricTestRunner.class)
public class RainCheckTest {
    private static final long HOUR = 3600000L;
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private YoHost host;

    @Before
    public void setUp() throws Exception {
        host = YoHost.geti();
        ModelTestEnv.waitFor(host::isLoadFinished);
    }

    /**
     * Rain at the place now or in an hourly interval that ends before the local midnight, as the
     * server's weather model has it.
     */
    private static boolean rainLeftToday(Gazetteer.Place place, long now) {
        if ("rain".equals(new WeatherModel(place, Math.floorDiv(now, 1800000L) * 1800000L).precipitationMode)) return true;
        long offset = (long) (place.timeZoneHours() * HOUR);
        long localMidnight = Math.floorDiv(now + offset, 86400000L) * 86400000L + 86400000L - 60000L;
        long limit = Math.floorDiv(localMidnight - offset, HOUR) * HOUR;
        for (long t = Math.floorDiv(now, HOUR) * HOUR; t + HOUR <= limit; t += HOUR) {
            if ("rain".equals(new WeatherModel(place, t + HOUR / 2).precipitationMode)) return true;
        }
        return false;
    }

    private Gazetteer.Place findPlace(boolean rain) {
        long now = System.currentTimeMillis();
        for (Gazetteer.Place place : standIn.server.getGazetteer().all()) {
            if (rainLeftToday(place, now) == rain) return place;
        }
        return null;
    }

    private boolean checkHome(Gazetteer.Place place) {
        LocationManager manager = host.getModel().getLocationManager();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest(place.id), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        assertTrue(String.valueOf(infoTask.getError()), infoTask.isSuccess());
        manager.selectHomeLocation(infoTask.getInfo());
        manager.apply();
        ModelTestEnv.waitFor(() -> manager.resolveHomeId().equals(infoTask.getInfo().getId()));

        RainNotificationController controller = host.getRainNotifier();
        Location location = controller.getLocation();
        location.select("#home");
        ModelTestEnv.waitFor(() -> location.getInfo() != null && location.getInfo().getId().equals(infoTask.getInfo().getId()));
        WeatherLoadTask current = location.weather.current.loadWeather(false);
        WeatherLoadTask forecast = location.weather.forecast.loadWeather(false);
        ModelTestEnv.waitFor(() -> current.isFinished() && forecast.isFinished() && location.weather.forecast.have());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        controller.checkForRain();
        return Shadows.shadowOf(notifications).getNotification(32) != null;
    }

    @Test
    public void rainTodayPostsTheUmbrellaNotificationAndADryDayDoesNot() {
        Gazetteer.Place wet = findPlace(true);
        Gazetteer.Place dry = findPlace(false);
        assumeTrue("the stand-in has no wet and dry place at this hour", wet != null && dry != null);
        assertTrue(wet.name, checkHome(wet));
        assertEquals(dry.name, false, checkHome(dry));
    }
}
