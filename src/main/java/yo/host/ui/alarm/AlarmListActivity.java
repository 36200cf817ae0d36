package yo.host.ui.alarm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import yo.alarm.lib.data.AlarmInstance;

/**
 * The alarm clock screen: the list of the alarm instances that the alarm provider holds.
 */
public class AlarmListActivity extends Activity {
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, AlarmListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
            AlarmInstance.query(getContentResolver(), null, null, null)));
        setContentView(list);
    }
}
