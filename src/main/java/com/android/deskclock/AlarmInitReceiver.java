/*
 * Re-registers every stored alarm instance with AlarmStateManager whenever a broadcast arrives,
 * then notifies observers of the alarms content URI. initAlarms is static, so the same work can
 * run outside a broadcast.
 */
package com.android.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import app.core.DebugLog;

import yo.alarm.lib.AlarmStateManager;
import yo.alarm.lib.data.AlarmInstance;
import yo.alarm.lib.provider.AlarmsContract;

/**
 * Brings the alarm clock up to date when the app starts or the clock changes: the stored alarm
 * instances are scheduled again and everything that shows the alarm list (the clock widget) is
 * told to read it again.
 */
public class AlarmInitReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        initAlarms(context);
    }

    public static void initAlarms(Context context) {
        // Null selection, arguments and order ask for every instance.
        List<AlarmInstance> instances = AlarmInstance.query(context.getContentResolver(), null, null, null);
        DebugLog.logDebug("AlarmInitReceiver", "initAlarms: instances=" + instances.size());
        for (AlarmInstance instance : instances) {
            AlarmStateManager.registerInstance(context, instance);
        }
        // Sent after all instances are registered, so observers that read again see the updated
        // states.
        context.getContentResolver().notifyChange(AlarmsContract.Alarms.CONTENT_URI, null);
    }
}
