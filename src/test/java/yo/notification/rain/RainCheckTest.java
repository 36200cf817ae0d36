package yo.notification.rain;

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
 * The morning rain check of the home location from its daily alarm, as Android fires it, through
 * the check work that WorkManager runs, with the weather of the stand-in server: a home with rain
 * left today gets the umbrella notification (id 32), a dry home gets none. The app last checked
 * yesterday (its stored option), and the home's local time is in the check hours, 6 to 12.
 */
@RunWith(RobolectricTestRunner.class)
public class RainCheckTest {
    private static final long HOUR = 3600000L;
    @Rule
    public final StandInSetting standIn = new StandInSetting();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        File file = new File(context.getFilesDir(), "options.json");
        JSONObject options = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        Files.write(file.toPath(), options.put("last_rain_check_gmt", System.currentTimeMillis() - 24 * HOUR).toString().getBytes());
        ModelTestEnv.waitFor(YoHost.geti()::isLoadFinished);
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
            long localHour = Math.floorMod(Math.floorDiv(now + (long) (place.timeZoneHours() * HOUR), HOUR), 24);
            if (localHour >= 6 && localHour < 11 && rainLeftToday(place, now) == rain) return place;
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

    private static boolean finished(WorkManager manager) {
        List<WorkInfo> work;
        try {
            work = manager.getWorkInfosForUniqueWork("rain_check").get();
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
        ModelTestEnv.waitWithClock(() -> finished(WorkManager.getInstance(context)));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(notifications).getNotification(32);
    }

    @Test
    public void rainTodayPostsTheUmbrellaNotification() throws Exception {
        Gazetteer.Place wet = findPlace(true);
        Notification notification = checkAtHome(wet);
        assertNotNull(notification);
        assertTrue(notification.extras.getString(Notification.EXTRA_TITLE).contains("expected"));
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains(wet.name));
    }

    @Test
    public void aDryDayPostsNone() throws Exception {
        assertNull(checkAtHome(findPlace(false)));
    }
}
