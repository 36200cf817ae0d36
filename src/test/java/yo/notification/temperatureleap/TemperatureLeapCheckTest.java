package yo.notification.temperatureleap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import server.Gazetteer;
import server.WeatherModel;
import yo.host.StandInSetting;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The daily temperature leap check of the home location from its alarm, as Android fires it,
 * through the check work that WorkManager runs, with the stand-in's forecast: a home where
 * tomorrow is at least 4 degrees (the remote config default) warmer or colder than today at the
 * same hour gets the leap notification (id 33), another home gets none. The app last checked
 * yesterday (its stored option), and the home's local time is in the check hours, 13 to 15.
 */
@RunWith(RobolectricTestRunner.class)
public class TemperatureLeapCheckTest {
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        File file = new File(context.getFilesDir(), "options.json");
        JSONObject options = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        Files.write(file.toPath(), options.put("lastTemperatureLeapCheckGmt", System.currentTimeMillis() - DAY).toString().getBytes());
        ModelTestEnv.waitFor(YoHost.geti()::isLoadFinished);
    }

    private static double temperature(Gazetteer.Place place, long hour) {
        return new WeatherModel(place, hour + HOUR / 2).temperature;
    }

    /**
     * The hour of the stand-in's forecast for tomorrow, 6:00 to midnight local, whose temperature
     * differs most from the same hour of today's forecast, differs by 4 degrees or more, rounded.
     */
    private static boolean leapTomorrow(Gazetteer.Place place, long now) {
        long offset = (long) (place.timeZoneHours() * HOUR);
        long tomorrow = Math.floorDiv(now + offset, DAY) * DAY + DAY - offset;
        long first = Math.floorDiv(now, HOUR) * HOUR;
        long leap = 0;
        for (long t = tomorrow + 6 * HOUR; t < tomorrow + DAY; t += HOUR) {
            if (t - DAY < first) continue;
            double diff = Math.abs(temperature(place, t) - temperature(place, t - DAY));
            if (leap == 0 || diff > Math.abs(temperature(place, leap) - temperature(place, leap - DAY))) leap = t;
        }
        return leap != 0 && Math.abs(Math.round(temperature(place, leap)) - Math.round(temperature(place, leap - DAY))) >= 4;
    }

    private Gazetteer.Place findPlace(boolean leap) {
        long now = System.currentTimeMillis();
        for (Gazetteer.Place place : standIn.server.getGazetteer().all()) {
            long localMinute = Math.floorMod(Math.floorDiv(now + (long) (place.timeZoneHours() * HOUR), 60000L), 1440);
            if (localMinute >= 13 * 60 && localMinute < 14 * 60 + 50 && leapTomorrow(place, now) == leap) return place;
        }
        return null;
    }

    private PendingIntent checkAlarm() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && CheckAlarmReceiver.class.getName().equals(Shadows.shadowOf(operation).getSavedIntent().getComponent().getClassName())) {
                return operation;
            }
        }
        return null;
    }

    private boolean checkFinished() {
        List<WorkInfo> work;
        try {
            work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("temperature_change_check").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        for (WorkInfo info : work) {
            if (!info.getState().isFinished()) return false;
        }
        return !work.isEmpty();
    }

    /** The user makes the place home; its alarm goes off and the check work runs. */
    private Notification checkAtHome(Gazetteer.Place place) throws Exception {
        assumeTrue("no place of the stand-in fits this hour", place != null);
        LocationManager manager = YoHost.geti().getModel().getLocationManager();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest(place.id), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        manager.selectHomeLocation(infoTask.getInfo());
        manager.apply();
        ModelTestEnv.waitFor(() -> checkAlarm() != null);

        checkAlarm().send();
        ModelTestEnv.waitWithClock(this::checkFinished);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(notifications).getNotification(33);
    }

    @Test
    public void aLeapTomorrowPostsTheNotification() throws Exception {
        Gazetteer.Place place = findPlace(true);
        Notification notification = checkAtHome(place);
        assertNotNull(notification);
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).endsWith("expected tomorrow"));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains(place.name));
    }

    @Test
    public void anEvenTomorrowPostsNone() throws Exception {
        assertNull(checkAtHome(findPlace(false)));
    }
}
