/*
 * Service that keeps the ongoing forecast notification shown. When created, it asks the host to
 * load and shows the notification once loading is done. When destroyed, it hides the notification.
 */
package yo.host.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.DebugLog;

import yo.host.YoHost;
import yo.notification.forecast.OngoingNotification;

public class OngoingNotificationService extends Service {
    public static boolean debugEnabled = false;
    /**
     * Null until the host has loaded and showNotification has run, and null again after onDestroy.
     */
    private OngoingNotification notification;
    /**
     * Set in onDestroy so that a load finishing late cannot show a notification for a service that
     * is already gone.
     */
    private boolean destroyed;

    private void showNotification() {
        if (debugEnabled) {
            DebugLog.logInfo("OngoingNotificationService.onHostLoad(), myIsDestroyed=" + destroyed);
        }
        if (destroyed) {
            return;
        }
        notification = new OngoingNotification(this);
        notification.show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (debugEnabled) {
            DebugLog.logInfo("OngoingNotificationService.onCreate(), processId=" + android.os.Process.myPid());
        }

        // Drops any notification left on this instance before a new one is requested.
        if (this.notification != null) {
            this.notification.hide();
            this.notification = null;
        }

        YoHost.getInstance().requestLoad(() -> showNotification());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onDestroy() {
        destroyed = true;
        if (notification != null) {
            notification.hide();
            notification = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (debugEnabled) {
            DebugLog.logInfo("OngoingNotificationService.onStartCommand()");
        }
        // START_STICKY asks the system to recreate the service after it kills the service's
        // process.
        return START_STICKY;
    }
}
