/*
 * Builds instances from JSON objects read through AlarmStore. getInstance and query take a
 * ContentResolver and query arguments but read the store directly, so query returns every stored
 * instance in store order. CONTENT_URI with an appended id is how AlarmStateManager names an
 * instance in its intents.
 */
package yo.alarm.lib.data;

import android.content.ContentResolver;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.jsonload.JsonUtil;

import yo.alarm.lib.provider.AlarmsContract;
import yo.host.options.AlarmStore;

/**
 * One scheduled ringing of an alarm, as AlarmStore keeps it in the "alarmClock" options node:
 * its id, the alarm's id and the time it rings.
 */
public final class AlarmInstance {
    /**
     * ContentUris.withAppendedId turns id 12 into this uri plus "/12", and ContentUris.parseId
     * reads 12 back.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AlarmsContract.AUTHORITY + "/instances");

    public long id;
    public long alarmId;
    public long time;

    private AlarmInstance(JSONObject json) {
        // Missing keys give -1 for both ids and 0 for the time.
        id = JsonUtil.getLongOrDefault(json, "_id", -1);
        alarmId = JsonUtil.getLongOrDefault(json, "alarm_id", -1);
        time = JsonUtil.getLongOrDefault(json, "time", 0);
    }

    /**
     * Returns null when no instance has this id.
     */
    public static AlarmInstance getInstance(ContentResolver resolver, long instanceId) {
        JSONObject json = AlarmStore.getAlarmInstance(instanceId);
        return json == null ? null : new AlarmInstance(json);
    }

    public static List<AlarmInstance> query(ContentResolver resolver, String selection, String[] selectionArgs, String sortOrder) {
        List<AlarmInstance> result = new ArrayList<>();
        JSONArray instances = AlarmStore.loadAlarmInstances(false);
        // A missing list gives an empty result rather than null.
        for (int i = 0; instances != null && i < instances.length(); i++) {
            result.add(new AlarmInstance(instances.optJSONObject(i)));
        }
        return result;
    }

    @Override
    public String toString() {
        return "AlarmInstance{id=" + id + ", alarmId=" + alarmId + ", time=" + time + "}";
    }
}
