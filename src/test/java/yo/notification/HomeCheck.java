/*
 * Drives a daily home-location check end to end, parameterized by the options key of its
 * last-check time, the alarm receiver class, the unique work name and the notification id.
 * moveToPlace runs first: it picks a time and place, sets SystemClock there, rewrites options.json
 * so the last check looks a day old, and waits for the host to load. checkAtHome runs second: it
 * fetches the place's location info, makes it home, waits for the receiver's alarm, fires it, and
 * runs due HostJobs until the unique work finishes. It then returns the posted notification.
 * checkAtHome relies on the clock and options that moveToPlace left behind.
 */
package yo.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BiPredicate;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import server.Gazetteer;
import server.StandInServer;
import yo.host.HostJobs;
import yo.host.YoHost;
import yo.lib.model.ModelTestEnv;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * A daily check of the home location from its alarm: the host's clock goes to an hour at which a
 * place of the stand-in is in the check's local hours, the app last checked a day before (its
 * stored option), the user makes the place home, the check's alarm goes off and the host runs the
 * check's work (HostJobs). The tests put the app's clock readers, WorkManager and the stand-in on
 * the host's clock (their instrumented packages).
 */
public final class HomeCheck {
    /**
     * Millisecond constants, also imported statically by the check tests for their own time
     * arithmetic.
     */
    public static final long HOUR = 3600000L;
    public static final long DAY = 24 * HOUR;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The options.json key that is overwritten with the time one day before the chosen moment.
     */
    private final String lastCheckOption;
    /**
     * The alarm is found by comparing this class's name with the component of each scheduled
     * alarm's saved intent.
     */
    private final Class<?> alarmReceiver;
    private final String work;
    private final int notificationId;

    /**
     * The same instance can serve several tests, because all its state is fixed at construction.
     */
    public HomeCheck(String lastCheckOption, Class<?> alarmReceiver, String work, int notificationId) {
        this.lastCheckOption = lastCheckOption;
        this.alarmReceiver = alarmReceiver;
        this.work = work;
        this.notificationId = notificationId;
    }

    /**
     * Moves the host's clock to the first hour after now, 10 minutes past, at which a place is in
     * the local hours [from, to) and passes the test (place, time); then the host loads.
     */
    public Gazetteer.Place moveToPlace(StandInServer server, int from, int to, BiPredicate<Gazetteer.Place, Long> test) throws Exception {
        // The first candidate is the next whole hour plus 10 minutes. For example, 12:34 becomes
        // 12:00, then 13:00, then 13:10, so the candidate is always after now.
        long start = Math.floorDiv(System.currentTimeMillis(), HOUR) * HOUR + HOUR + 600000L;
        // Times are tried in order, one hour apart, for up to 30 days, and within each hour places
        // are tried in gazetteer order; the first match wins.
        for (long time = start; time < start + 30 * DAY; time += HOUR) {
            for (Gazetteer.Place place : server.getGazetteer().all()) {
                // The place's offset is added, the time is floored to hours and then taken mod 24.
                // floorMod keeps the result in 0..23, so at 03:10 UTC with an offset of -5 h the
                // local hour is 22, not -2.
                long localHour = Math.floorMod(Math.floorDiv(time + (long) (place.timeZoneHours() * HOUR), HOUR), 24);
                if (localHour < from || localHour >= to || !test.test(place, time)) continue;
                // The clock moves only after a match, so a failed search leaves it untouched.
                SystemClock.setCurrentTimeMillis(time);
                File file = new File(context.getFilesDir(), "options.json");
                JSONObject options = new JSONObject(new String(Files.readAllBytes(file.toPath())));
                // options.json must already exist and hold JSON; a read or parse failure
                // propagates out of this method.
                Files.write(file.toPath(), options.put(lastCheckOption, time - DAY).toString().getBytes());
                ModelTestEnv.waitFor(YoHost.geti()::isLoadFinished);
                return place;
            }
        }
        // Reached only when no place passes the hour window and the test within 30 days of hourly
        // times.
        throw new AssertionError("no place of the stand-in fits in 30 days");
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent targets alarmReceiver, or null if none
     * is scheduled yet.
     */
    private PendingIntent checkAlarm() {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarms).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && alarmReceiver.getName().equals(Shadows.shadowOf(operation).getSavedIntent().getComponent().getClassName())) {
                return operation;
            }
        }
        return null;
    }

    /**
     * True only when the unique work has at least one WorkInfo and every one is in a finished
     * state. An empty list gives false, so polling continues until the work has been enqueued.
     */
    private boolean finished() {
        List<WorkInfo> infos;
        try {
            infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork(work).get();
        } catch (Exception e) {
            // A failed or interrupted query fails the test instead of being treated as unfinished.
            throw new AssertionError(e);
        }
        for (WorkInfo info : infos) {
            if (!info.getState().isFinished()) return false;
        }
        return !infos.isEmpty();
    }

    /**
     * The user makes the place home; its alarm goes off and the host runs the check's work. Gives
     * the check's notification, or null.
     */
    public Notification checkAtHome(Gazetteer.Place place) throws Exception {
        LocationManager manager = YoHost.geti().getModel().getLocationManager();
        LocationInfoDownloadTask infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest(place.id), manager);
        infoTask.start();
        ModelTestEnv.waitFor(infoTask::isFinished);
        // Home is chosen from the downloaded info, and apply() commits it; the check's alarm is
        // expected to be scheduled in response.
        manager.selectHomeLocation(infoTask.getInfo());
        manager.apply();
        ModelTestEnv.waitFor(() -> checkAlarm() != null);

        // Fires the alarm's PendingIntent as the system would when it goes off.
        checkAlarm().send();
        HostJobs jobs = new HostJobs();
        // Each poll runs whatever jobs are due before checking whether the check's work is done.
        ModelTestEnv.waitWithClock(() -> {
            jobs.runDue();
            return finished();
        });
        // Null when the work finished without posting under this id.
        return Shadows.shadowOf(context.getSystemService(NotificationManager.class)).getNotification(notificationId);
    }
}
