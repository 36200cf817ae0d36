package yo.alarm.lib;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

import yo.alarm.lib.data.AlarmInstance;

/**
 * Builds the broadcasts that move an alarm instance to another state (snooze, dismiss, ...).
 */
public final class AlarmStateManager {
    public static final String ACTION_CHANGE_STATE = "yo.alarm.CHANGE_STATE";
    public static final String EXTRA_ALARM_STATE = "intent.extra.alarm.state";

    /**
     * The intent names the instance by its uri, the caller by the tag as category, and carries
     * the new state.
     */
    public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, int state) {
        Intent intent = new Intent(ACTION_CHANGE_STATE);
        intent.setPackage(context.getPackageName());
        intent.setData(ContentUris.withAppendedId(AlarmInstance.CONTENT_URI, instance.id));
        intent.addCategory(tag);
        intent.putExtra(EXTRA_ALARM_STATE, state);
        return intent;
    }
}
