/*
 * Cancels the notification posted under id 32 each time this broadcast arrives; the id has to
 * match the one the notification was posted with.
 */
package yo.notification.rain;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.DebugLog;

public class CancelNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logDebugFormatIfEnabled("CancelNotificationReceiver", "onReceive");
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(32);
    }
}
