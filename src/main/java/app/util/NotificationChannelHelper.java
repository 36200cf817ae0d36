/*
 * Creates a notification channel on Android 8.0 and later; earlier versions have no channels, so
 * the call does nothing there.
 */
package app.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public class NotificationChannelHelper {
    public static void createChannel(Context context, String id, String name, String description, int importance) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);
            // An existing channel with this id is left as it is, so later calls with a new name,
            // description or importance change nothing.
            if (notificationChannel != null) return;
            notificationChannel = new NotificationChannel(id, name, importance);
            notificationChannel.setDescription(description);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
}
