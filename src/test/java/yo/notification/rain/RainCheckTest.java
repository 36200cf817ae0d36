/*
 * Both tests share one HomeCheck configured with the rain check's option key, CheckAlarmReceiver,
 * the work name rain_check and notification id 32. rainLeftToday is the predicate moveToPlace uses
 * to pick, inside local hours 6 to 12, either a home with rain still to come today or, negated, a
 * dry one. It rebuilds the server's WeatherModel at the same instants, so the choice is made from
 * the weather the server will serve.
 */
package yo.notification.rain;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.notification.HomeCheck.HOUR;

import android.app.Notification;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.Gazetteer;
import server.WeatherModel;
import yo.host.StandInSetting;
import yo.notification.HomeCheck;

/**
 * The morning rain check of the home location from its daily alarm, as Android fires it, through
 * the check work that WorkManager runs, with the weather of the stand-in server: a home with rain
 * left today gets the umbrella notification (id 32), a dry home gets none. The app last checked
 * yesterday (its stored option), and the host's clock is at an hour when the home's local time is
 * in the check hours, 6 to 12.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"rs.lib.mp.Platform", "yo.notification.rain.RainNotificationController",
        "yo.notification.temperatureleap.TemperatureLeapNotifier2", "androidx.work", "server.StandInServer", "yo.host.LocationController"})
public class RainCheckTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private final HomeCheck check = new HomeCheck("last_rain_check_gmt", CheckAlarmReceiver.class, "rain_check", 32);

    /**
     * Rain at the place now or in an hourly interval that ends before the local midnight, as the
     * server's weather model has it.
     */
    private static boolean rainLeftToday(Gazetteer.Place place, long now) {
        // Now is floored to a half hour (1800000 ms) before asking for the current precipitation,
        // so 09:47 is read at 09:30.
        if ("rain".equals(new WeatherModel(place, Math.floorDiv(now, 1800000L) * 1800000L).precipitationMode)) return true;
        long offset = (long) (place.timeZoneHours() * HOUR);
        // The local day's midnight minus one minute, in local milliseconds. For a local time of
        // 09:10 this gives 23:59 local today.
        long localMidnight = Math.floorDiv(now + offset, 86400000L) * 86400000L + 86400000L - 60000L;
        // Converted back to UTC and floored to a whole hour; with a whole-hour offset that is
        // 23:00 local.
        long limit = Math.floorDiv(localMidnight - offset, HOUR) * HOUR;
        // Hourly intervals run from the current hour and must end by the limit, each sampled at
        // its middle. For example, from 09:00 local they run up to the 22:00 to 23:00 interval, so
        // the last hour before midnight is never examined.
        for (long t = Math.floorDiv(now, HOUR) * HOUR; t + HOUR <= limit; t += HOUR) {
            if ("rain".equals(new WeatherModel(place, t + HOUR / 2).precipitationMode)) return true;
        }
        return false;
    }

    @Test
    public void rainTodayPostsTheUmbrellaNotification() throws Exception {
        Gazetteer.Place wet = check.moveToPlace(standIn.server, 6, 12, RainCheckTest::rainLeftToday);
        Notification notification = check.checkAtHome(wet);
        assertNotNull(notification);
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).contains("expected"));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains(wet.name));
    }

    @Test
    public void aDryDayPostsNone() throws Exception {
        // The negated predicate picks a home with no rain now and none in the remaining hourly
        // intervals, and such a home must get no notification.
        assertNull(check.checkAtHome(check.moveToPlace(standIn.server, 6, 12, (place, now) -> !rainLeftToday(place, now))));
    }
}
