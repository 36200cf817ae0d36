/*
 * Builds broadcast intents that name an instance and a target state, stores and schedules
 * instances through AlarmStore and AlarmHelper.setAlarm, and applies a state change when one is
 * received. scheduleAlarm stores a new instance and registers it. When it rings, createFireIntent
 * brings it back here with FIRED_STATE. A snooze stores a new time and registers the instance
 * again. A dismiss deletes every instance of the alarm and sets its enabled to 0.
 */
package yo.alarm.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.jsonload.JsonUtil;
import app.util.AlarmHelper;

import yo.activity.MainActivity;
import yo.alarm.lib.data.AlarmInstance;
import yo.host.YoHost;
import yo.host.options.AlarmStore;

/**
 * Moves an alarm instance to another state (fired, snoozed, dismissed): the AlarmManager's pending
 * intent and the main screen's snooze and dismiss come here as broadcasts.
 */
public final class AlarmStateManager extends BroadcastReceiver {
    public static final String ACTION_CHANGE_STATE = "yo.alarm.CHANGE_STATE";
    public static final String EXTRA_ALARM_STATE = "intent.extra.alarm.state";
    public static final int SNOOZE_STATE = 4;
    public static final int FIRED_STATE = 5;
    public static final int DISMISSED_STATE = 7;
    /**
     * The snooze length: a snooze at 7:30:00 rings again at 7:40:00.
     */
    private static final long SNOOZE_MS = TimeUnit.MINUTES.toMillis(10);

    /**
     * The intent names the instance by its uri, the caller by the tag as category, and carries
     * the new state.
     */
    public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, int state) {
        Intent intent = new Intent(ACTION_CHANGE_STATE);
        intent.setClass(context, AlarmStateManager.class);
        // The uri carries the instance id, which changeState reads back with ContentUris.parseId.
        intent.setData(ContentUris.withAppendedId(AlarmInstance.CONTENT_URI, instance.id));
        // The category does not change handling here, but it makes the intent differ from ones
        // built with another tag.
        intent.addCategory(tag);
        intent.putExtra(EXTRA_ALARM_STATE, state);
        return intent;
    }

    /**
     * Stores the alarm's next ringing at its hour and minutes, today or tomorrow, and schedules it.
     */
    public static void scheduleAlarm(Context context, JSONObject alarm) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, JsonUtil.getInt(alarm, "hour"));
        c.set(Calendar.MINUTE, JsonUtil.getInt(alarm, "minutes"));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time equal to or before now moves to the next day. At 8:00 an alarm with hour 7 and
        // minutes 30 is stored for 7:30 tomorrow; at 6:00 it stays today.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        long id = AlarmStore.getNextAlarmInstanceId();
        JSONObject instance = new JSONObject();
        JsonUtil.putLong(instance, "_id", id);
        // An alarm without "_id" links its instance to -1.
        JsonUtil.putLong(instance, "alarm_id", JsonUtil.getLongOrDefault(alarm, "_id", -1));
        JsonUtil.putLong(instance, "time", c.getTimeInMillis());
        AlarmStore.addAlarmInstance(instance);
        // Read back through AlarmInstance so the scheduled time is the one just stored.
        registerInstance(context, AlarmInstance.getInstance(context.getContentResolver(), id));
    }

    public static void registerInstance(Context context, AlarmInstance instance) {
        AlarmHelper.setAlarm(context, instance.time, createFireIntent(context, instance));
    }

    /**
     * Removes the alarm's instances and cancels their ringing.
     */
    public static void deleteAllInstances(Context context, long alarmId) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Every stored instance is read and the alarmId filter is applied here, since query
        // ignores its selection.
        for (AlarmInstance instance : AlarmInstance.query(context.getContentResolver(), null, null, null)) {
            if (instance.alarmId == alarmId) {
                // The pending intent is rebuilt with the same request code, uri, action and
                // category as at registration, so cancel matches the scheduled one.
                alarmManager.cancel(createFireIntent(context, instance));
                AlarmStore.removeAlarmInstance(instance.id);
            }
        }
    }

    private static PendingIntent createFireIntent(Context context, AlarmInstance instance) {
        Intent intent = createStateChangeIntent(context, "ALARM_MANAGER_TAG", instance, FIRED_STATE);
        // The instance id, cut to an int, is the request code; together with the data uri it keeps
        // each instance's pending intent apart. FLAG_UPDATE_CURRENT refreshes the extras of an
        // existing one, and FLAG_IMMUTABLE stops holders of the pending intent from changing it.
        return PendingIntent.getBroadcast(context, (int) instance.id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A fired alarm rings on the main screen: at once when it is in front, otherwise the main
     * screen opens with the trigger action and the instance id. Snooze rings it again after the
     * snooze time; dismiss ends it and switches the alarm off. It waits for the host's load, as the
     * alarm may wake the app.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is used because the deferred call may run after onReceive has
        // returned.
        YoHost.getInstance().whenReady(() -> changeState(context.getApplicationContext(), intent));
    }

    private static void changeState(Context context, Intent intent) {
        AlarmInstance instance = AlarmInstance.getInstance(context.getContentResolver(), ContentUris.parseId(intent.getData()));
        // An instance already removed, for example by an earlier dismiss, is ignored.
        if (instance == null) {
            return;
        }
        // A missing extra gives -1, which matches no branch, so nothing happens.
        int state = intent.getIntExtra(EXTRA_ALARM_STATE, -1);
        if (state == FIRED_STATE) {
            yo.alarm.AlarmHelper helper = YoHost.getInstance().getAlarmHelper();
            // With the main screen in front, the listeners of onAlarmStarted show the alarm and no
            // activity is started.
            if (!helper.backgroundMode) {
                helper.onAlarmStarted.dispatch(instance);
                return;
            }
            Intent main = new Intent("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", null, context, MainActivity.class);
            main.putExtra("_id", instance.id);
            // NEW_TASK is needed to start an activity from a context that is not an activity.
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(main);
        } else if (state == SNOOZE_STATE) {
            JSONObject json = AlarmStore.getAlarmInstance(instance.id);
            // The snooze counts from now, not from the planned time.
            instance.time = System.currentTimeMillis() + SNOOZE_MS;
            JsonUtil.putLong(json, "time", instance.time);
            AlarmStore.updateAlarmInstance(instance.id, json);
            registerInstance(context, instance);
        } else if (state == DISMISSED_STATE) {
            // Removes and cancels every instance of this alarm, not only the one that rang.
            deleteAllInstances(context, instance.alarmId);
            JSONObject alarm = AlarmStore.getAlarm(instance.alarmId);
            // Disabling is skipped when the alarm itself is no longer stored.
            if (alarm != null) {
                JsonUtil.putInt(alarm, "enabled", 0);
                AlarmStore.updateAlarm(instance.alarmId, alarm);
            }
        }
    }
}
