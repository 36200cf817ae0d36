/*
 * Before the app starts, the test writes an alarm and a pending alarm instance into the app's
 * options.json, then starts the main activity and waits until the main fragment is ready. It then
 * expects AlarmManager to hold exactly one alarm, at the time that was stored. The waits run in
 * order: the host finishes loading, then the activity is built, then its main fragment appears and
 * reports ready.
 */
package com.android.deskclock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestEnv.waitWithClock;

import android.app.AlarmManager;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.host.StandInSetting;
import yo.host.YoHost;

/**
 * An alarm that an earlier run stored rings again after the app starts anew: its ringing is
 * scheduled again once the main screen is ready.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmInitReceiverTest {
    /**
     * RINGS_AT is computed once, an hour ahead. The stored instance and the scheduled alarm must
     * match it exactly.
     */
    private static final long RINGS_AT = System.currentTimeMillis() + 3600000L;

    @Rule
    public final StandInSetting standIn = new StandInSetting();

    @Before
    public void anEarlierRunStoredAnAlarm() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json");
        // The file is read as it already is, so it must exist before this method runs.
        JSONObject options = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // Alarm 1 is set for 7:30 and enabled. Instance 1 points to it through alarm_id. The next
        // ids start at 2, so new ones cannot reuse 1.
        options.put("alarmClock", new JSONObject()
                .put("alarms", new JSONObject().put("1", new JSONObject().put("_id", 1).put("hour", 7).put("minutes", 30).put("enabled", 1)))
                .put("alarm_instances", new JSONObject().put("1", new JSONObject().put("_id", 1).put("alarm_id", 1).put("time", RINGS_AT)))
                .put("nextAlarmId", 2)
                .put("nextAlarmInstanceId", 2));
        Files.write(file.toPath(), options.toString().getBytes());
    }

    @Test
    public void storedAlarmIsScheduledAgainAtStart() {
        waitWithClock(YoHost.geti()::isLoadFinished);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitWithClock(() -> activity.getCurrentFragment() instanceof MainFragment);
        waitWithClock(((MainFragment) activity.getCurrentFragment())::isAppReady);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm: the stored instance is scheduled once, not twice.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(RINGS_AT, alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
