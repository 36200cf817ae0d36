/*
 * Broadcast receiver that logs its call and cancels notification id 33 through the system
 * NotificationManager.
 */
package yo.notification.temperatureleap;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.DebugLog;

/**
 * Removes the temperature leap notification (id 33) at the time TemperatureLeapNotifier2
 * scheduled, 1:00 of the day after it was shown.
 */
public class CancelNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logDebugFormatIfEnabled("TemperatureLeapCancelNotificationReceiver", "onReceive");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The intent is not read, so any delivery cancels it; cancelling an id that is not shown
        // does nothing.
        manager.cancel(33);
    }
}
