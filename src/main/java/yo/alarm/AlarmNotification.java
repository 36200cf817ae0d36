/*
 * Posts or cancels a single ongoing notification under a fixed id, so each show replaces the
 * previous one and stop removes it. The context and NotificationManager are taken once; after
 * dispose both are null and show and stop do nothing.
 */
package yo.alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import yo.alarm.lib.data.AlarmInstance;

/**
 * The notification shown while an alarm rings on the main screen; one at a time.
 */
public class AlarmNotification {
    private static final String CHANNEL_ID = "alarm";
    private static final int NOTIFICATION_ID = 0x414c;

    private Context context;
    private NotificationManager manager;

    public AlarmNotification(Context context) {
        // The application context is kept so the notification does not hold an activity alive.
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void show(AlarmInstance instance) {
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            // Channels exist from API 26 on. Creating a channel that already exists leaves it as
            // it is, so doing this on every show keeps a single channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Alarm", NotificationManager.IMPORTANCE_HIGH));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("Alarm")
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true);
        // Ongoing, so the user cannot swipe it away; only stop removes it.
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    public void stop() {
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }

    public void dispose() {
        manager = null;
        context = null;
    }
}
