/*
 * Builds its whole view in code: a time picker, an add button and a list of rows, one row per
 * stored alarm. refresh always rebuilds the rows from AlarmStore, so what shows matches storage
 * after every add or delete. Each row's switch stores the enabled flag, cancels every scheduled
 * instance of that alarm and schedules it again if it is on. Delete cancels the alarm before
 * removing it.
 */
package yo.host.ui.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TimePicker;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

import app.jsonload.JsonUtil;

import rs.lib.mp.locale.LocaleManager;

import yo.alarm.lib.AlarmStateManager;
import yo.host.options.AlarmStore;

/**
 * The alarm clock screen: a time to add an alarm at, and the stored alarms, each switched on or
 * off or deleted. An alarm that is on has its next ringing scheduled.
 */
public class AlarmListActivity extends Activity {
    private TimePicker timePicker;
    private LinearLayout list;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AlarmListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        timePicker = new TimePicker(this);
        root.addView(timePicker);
        Button add = new Button(this);
        add.setText(LocaleManager.getString("Add"));
        add.setOnClickListener(v -> addAlarm());
        root.addView(add);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
        refresh();
    }

    private void addAlarm() {
        JSONObject alarm = new JSONObject();
        // The id comes from AlarmStore before the alarm is stored, and the row's switch and delete
        // button later use it.
        JsonUtil.putLong(alarm, "_id", AlarmStore.getNextAlarmId());
        JsonUtil.putInt(alarm, "hour", timePicker.getHour());
        JsonUtil.putInt(alarm, "minutes", timePicker.getMinute());
        // Enabled is kept as the int 1 or 0, not as a boolean; refresh checks it against 1.
        JsonUtil.putInt(alarm, "enabled", 1);
        AlarmStore.addAlarm(alarm);
        AlarmStateManager.scheduleAlarm(this, alarm);
        refresh();
    }

    private void refresh() {
        // Old rows and their listeners are dropped and rebuilt from storage.
        list.removeAllViews();
        JSONArray alarms = AlarmStore.loadAlarms(false);
        // A null array from the store shows an empty list.
        for (int i = 0; alarms != null && i < alarms.length(); i++) {
            JSONObject alarm = alarms.optJSONObject(i);
            // An alarm without an id is treated as id -1.
            long id = JsonUtil.getLongOrDefault(alarm, "_id", -1);
            Switch toggle = new Switch(this);
            // Example: hour 7, minutes 5 shows "07:05"; Locale.US keeps the digits ASCII.
            toggle.setText(String.format(Locale.US, "%02d:%02d", JsonUtil.getInt(alarm, "hour"), JsonUtil.getInt(alarm, "minutes")));
            toggle.setChecked(JsonUtil.getInt(alarm, "enabled") == 1);
            toggle.setOnCheckedChangeListener((view, on) -> {
                // Changes the alarm object the row captured, then stores it under the same id.
                JsonUtil.putInt(alarm, "enabled", on ? 1 : 0);
                AlarmStore.updateAlarm(id, alarm);
                // All instances are cancelled before any reschedule, so switching an alarm off and
                // on again does not stack instances.
                AlarmStateManager.deleteAllInstances(this, id);
                if (on) {
                    AlarmStateManager.scheduleAlarm(this, alarm);
                }
            });
            Button delete = new Button(this);
            delete.setText(LocaleManager.getString("Delete"));
            delete.setOnClickListener(view -> {
                // The scheduled instances are cancelled while the alarm still exists, then it is
                // removed and the list rebuilt.
                AlarmStateManager.deleteAllInstances(this, id);
                AlarmStore.removeAlarm(id);
                refresh();
            });
            LinearLayout row = new LinearLayout(this);
            // Width 0 with weight 1 gives the switch all the width the delete button leaves free.
            row.addView(toggle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(delete);
            list.addView(row);
        }
    }
}
