/*
 * Both tests share one HomeCheck configured with the temperature leap check's option key,
 * CheckAlarmReceiver, the work name temperature_change_check and notification id 33. leapTomorrow
 * is the predicate moveToPlace uses inside local hours 13 to 15. It finds the hour of tomorrow
 * whose temperature differs most from the same hour today, and passes when the rounded values
 * differ by 4 or more. Negated, it picks a home whose tomorrow stays even.
 */
package yo.notification.temperatureleap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.notification.HomeCheck.DAY;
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
 * The daily temperature leap check of the home location from its alarm, as Android fires it,
 * through the check work that WorkManager runs, with the stand-in's forecast: a home where
 * tomorrow is at least 4 degrees (the remote config default) warmer or colder than today at the
 * same hour gets the leap notification (id 33), another home gets none. The app last checked
 * yesterday (its stored option), and the host's clock is at an hour when the home's local time is
 * in the check hours, 13 to 15.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"rs.lib.mp.Platform", "yo.notification.rain.RainNotificationController",
        "yo.notification.temperatureleap.TemperatureLeapNotifier2", "androidx.work", "server.StandInServer", "yo.host.LocationController"})
public class TemperatureLeapCheckTest {
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private final HomeCheck check = new HomeCheck("lastTemperatureLeapCheckGmt", CheckAlarmReceiver.class, "temperature_change_check", 33);

    // Reads the server's model temperature at the middle of the hour that starts at the given
    // time.
    private static double temperature(Gazetteer.Place place, long hour) {
        return new WeatherModel(place, hour + HOUR / 2).temperature;
    }

    /**
     * The hour of the stand-in's forecast for tomorrow, 6:00 to midnight local, whose temperature
     * differs most from the same hour of today's forecast, differs by 4 degrees or more, rounded.
     */
    private static boolean leapTomorrow(Gazetteer.Place place, long now) {
        long offset = (long) (place.timeZoneHours() * HOUR);
        // The UTC instant of the next local midnight. For example, with a +2 h offset and now at
        // 12:00 UTC (14:00 local), the local day starts at 00:00, tomorrow begins 24 h later, and
        // subtracting the offset gives 22:00 UTC.
        long tomorrow = Math.floorDiv(now + offset, DAY) * DAY + DAY - offset;
        long first = Math.floorDiv(now, HOUR) * HOUR;
        long leap = 0;
        for (long t = tomorrow + 6 * HOUR; t < tomorrow + DAY; t += HOUR) {
            // Skips tomorrow's hours whose counterpart today began before the current hour. At
            // 13:10 local, today's 06:00 to 12:00 are dropped and only tomorrow's 13:00 to 23:00
            // are compared.
            if (t - DAY < first) continue;
            double diff = Math.abs(temperature(place, t) - temperature(place, t - DAY));
            // 0 stands for no hour chosen yet. A strictly greater difference is needed to replace
            // the current pick, so ties keep the earlier hour.
            if (leap == 0 || diff > Math.abs(temperature(place, leap) - temperature(place, leap - DAY))) leap = t;
        }
        // The threshold applies to rounded values. For example, 10.6 and 14.5 differ by 3.9, but
        // they round to 11 and 15, a difference of 4, so the test passes.
        return leap != 0 && Math.abs(Math.round(temperature(place, leap)) - Math.round(temperature(place, leap - DAY))) >= 4;
    }

    @Test
    public void aLeapTomorrowPostsTheNotification() throws Exception {
        Gazetteer.Place place = check.moveToPlace(standIn.server, 13, 15, TemperatureLeapCheckTest::leapTomorrow);
        Notification notification = check.checkAtHome(place);
        assertNotNull(notification);
        // The title must end with "expected tomorrow" and the text must name the chosen place.
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).endsWith("expected tomorrow"));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains(place.name));
    }

    @Test
    public void anEvenTomorrowPostsNone() throws Exception {
        assertNull(check.checkAtHome(check.moveToPlace(standIn.server, 13, 15, (place, now) -> !leapTomorrow(place, now))));
    }
}
