/*
 * Receives push messages and shows them as system notifications. A message that carries a
 * notification payload is posted to the main thread and waits for the host to load
 * (ShowNotificationRunnable, then DeferredNotificationRunnable), and only then does
 * postNotification build and show it. The notification opens the launcher activity, carrying the
 * message's data as intent extras. On API 26 and later it is posted on a channel that this service
 * instance creates the first time it needs it.
 */
package yo.host.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.core.Debug2;
import rs.lib.mp.locale.LocaleManager;

import yo.activity.MainActivity;
import yo.app.R;

public class YoFirebaseMessagingService extends FirebaseMessagingService {

    private NotificationChannel channel;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        DebugLog.logInfo("YoFirebaseMessagingService.onMessageReceived()");
        // Messages without a notification payload are ignored.
        if (message != null) {
            if (message.getNotification() != null)
                SystemContext.getInstance().mainThreadDispatcher.post(new ShowNotificationRunnable(this, message));
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (Debug2.enabled) {
            DebugLog.logInfo("Firebase token or androidAppInstanceId=" + token);
        }
    }

    final void postNotification(RemoteMessage message) {
        String title = message.getNotification().getTitle();
        String messageText = message.getNotification().getBody();
        String sound = message.getNotification().getSound();

        Map<String, String> data = message.getData();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");

        // Each data pair becomes a string extra, so the activity receives the payload unchanged.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        // Request code 0 is always used, so FLAG_UPDATE_CURRENT replaces the extras of any pending
        // intent still outstanding. FLAG_ONE_SHOT lets the intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setLargeIcon(largeIcon);
        builder.setContentTitle((CharSequence) title);
        builder.setContentText((CharSequence) messageText);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setDefaults(6);

        // The sound name is looked up as a raw resource. getIdentifier returns 0 for an unknown
        // name, so the fallback "chimes_notification" is tried next. If that is also missing, no
        // custom sound is set.
        if (sound != null) {
            int resource = getResources().getIdentifier(sound, "raw", getPackageName());
            if (resource == 0) {
                resource =getResources().getIdentifier("chimes_notification", "raw", getPackageName());
            }
            if (resource != 0) {
                Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + resource);
                builder.setSound(uri);
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            // Created at most once per service instance. Later messages only set the channel id.
            if (channel == null) {
                String name = LocaleManager.getString("News and discounts");
                channel = new NotificationChannel("firebase", name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            builder.setChannelId("firebase");
        }
        // Every message uses the same id, so a new notification replaces the one already showing.
        notificationManager.notify(20, builder.build());
    }


}
