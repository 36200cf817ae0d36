/*
 * Shows a high-priority notification with a landscape thumbnail when the home location has
 * landscapes to notify about. start subscribes to location manager changes and to the home
 * LocationInfo, and homeChangeListener moves that subscription whenever the home id changes. On a
 * LocationInfo change, if landscape notifications are enabled and the manager finds landscapes,
 * the first one's thumbnail is requested from Picasso and all of them are marked notified. The
 * loaded bitmap is passed to showNotification. The landscapeId field carries the chosen id from
 * loadThumbnail to showNotification, which sends it to analytics and then clears it.
 */
package yo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;

import rs.lib.core.Analytics2;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

import yo.activity.MainIntents;
import yo.app.R;
import yo.host.options.NotificationOptions;
import yo.host.YoHost;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.LandscapeServer;

public class NotificationHelper {
    /**
     * Created on the first notification on Android O and later, then reused.
     */
    private NotificationChannel channel;
    /**
     * Home location currently subscribed to; set by start and replaced by homeChangeListener.
     */
    private LocationInfo locationInfo;
    private String landscapeId;
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Must run before any change event arrives, because homeChangeListener reads locationInfo;
     * throws if the home id has no LocationInfo.
     */
    public void start() {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        locationManager.onChange.add(this.homeChangeListener);
        String homeId = locationManager.resolveHomeId();
        locationInfo = LocationInfoCollection.geti().get(homeId);
        if (locationInfo == null) {
            throw new RuntimeException("LandscapeNotificationController.start(), locationInfo is null, homeLocationId=" + homeId);
        }
        locationInfo.onChange.add(locationChangeListener);
    }

    private void loadThumbnail(String[] landscapeIds) {
        // Only the first id is shown; the caller passes this method only a non-empty array.
        String landscapeId = landscapeIds[0];
        String url = LandscapeServer.resolvePhotoThumbnailUrl(landscapeId);
        this.landscapeId = landscapeId;
        // Picasso holds targets only weakly, so thumbnailTarget is kept in a field to stay
        // reachable until the load ends.
        Picasso.get().load(url).into(thumbnailTarget);
    }

    private void showNotification(Bitmap thumbnail) {
        Context context = SystemContext.getInstance().getContext();
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        NotificationCompat.BigPictureStyle picStyle = new NotificationCompat.BigPictureStyle();

        YoHost yh = YoHost.getInstance();
        LocationInfoCollection liCollection = LocationInfoCollection.geti();
        LocationManager locationManager = yh.getModel().getLocationManager();
        String homeLocationId = locationManager.resolveHomeId();
        LocationInfo locationInfo = liCollection.get(homeLocationId);
        // If the home location can no longer be found, no notification is posted and landscapeId
        // stays as it was.
        if (locationInfo == null) {
            return;
        }
        String title = locationInfo.formatTitle() + ". " + LocaleManager.getString("New landscapes added");
        picStyle.setBigContentTitle(title);
        Drawable d = ContextCompat.getDrawable(this.context, R.mipmap.ic_launcher_round);

        // The round launcher icon is drawn into a transparent ARGB bitmap of the same size, which
        // is used as the large icon in the expanded view.
        Bitmap notificationLargeIcon = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        notificationLargeIcon.eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(notificationLargeIcon);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);

        picStyle.bigLargeIcon(notificationLargeIcon);
        picStyle.bigPicture(thumbnail);
        picStyle.setSummaryText(title);
        builder.setStyle(picStyle);
        // small icon on the left side
        builder.setSmallIcon(R.drawable.ic_yowindow_transparent);
        builder.setContentTitle((CharSequence) title);
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setAutoCancel(true);

        String channelName = LocaleManager.getString("New landscapes added");
        // Notification channels exist only from API 26; on older versions the builder's priority
        // applies instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                channel = new NotificationChannel("landscapes", channelName, NotificationManager.IMPORTANCE_DEFAULT);
                manager.createNotificationChannel(channel);
            }
            builder.setChannelId("landscapes");
        }

        Intent intent = MainIntents.createMainIntent(context);
        intent.setAction("yo.activity.ACTION_NEW_LANDSCAPES");
        // Request code 33 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 33, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setContentText((CharSequence) LocaleManager.getString("New landscapes added"));
        Notification notification = builder.build();
        Map<String, String> params = new HashMap<String, String>();
        params.put("landscapeId", this.landscapeId);
        Analytics2.trackEvent("new_landscape_notification", params);
        DebugLog.logInfo("new_landscape_notification, id=" + this.landscapeId);
        this.landscapeId = null;
        // The fixed id 31 makes a newer landscape notification replace the previous one instead of
        // adding another.
        manager.notify(31, notification);
    }

    private Listener homeChangeListener = new Listener<Event>() {
        // home location can change any time
        @Override
        public void onEvent(final Event e) {
            String homeId = YoHost.getInstance().getModel().getLocationManager().resolveHomeId();
            // A change that keeps the same home leaves the subscription as it is.
            if (CoreUtils.areEqual(locationInfo.getId(), homeId)) {
                return;
            }
            LocationInfo info = LocationInfoCollection.geti().get(homeId);
            // If the new home id has no LocationInfo, the old subscription stays in place.
            if (info == null) {
                return;
            }
            // The old location is unsubscribed first, so its changes no longer trigger
            // notifications.
            locationInfo.onChange.remove(locationChangeListener);
            locationInfo = info;
            locationInfo.onChange.add(locationChangeListener);
        }
    };

    private Listener locationChangeListener = (Listener<Event>) e -> {
        if (!NotificationOptions.isEnableLandscapeNotifications()) {
            return;
        }
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String homeId = locationManager.resolveHomeId();
        String[] landscapeIds =  locationManager.findLandscapesToNotifyAbout(homeId);
        boolean notify = landscapeIds.length != 0;
        DebugLog.logInfo("handleServerLocationInfoUpdate: notify=" + notify);

        if (!notify) {
            return;
        }
        loadThumbnail(landscapeIds);
        // Landscapes are marked as soon as the thumbnail load starts, so later changes do not
        // offer them again, even if the image never arrives.
        locationManager.markAllLandscapesNotified(homeId);
    };

    private Target thumbnailTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
            showNotification(b);
        }

        // On a failed load nothing is shown, and landscapeId keeps its id until the next load
        // replaces it.
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

    };
}
