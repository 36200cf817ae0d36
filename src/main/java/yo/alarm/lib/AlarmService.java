/*
 * running is a static flag set in onCreate and cleared in onDestroy, so it is true between the two
 * while the process lives. onBind returns null, so the service is only started, never bound.
 */
package yo.alarm.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that plays a ringing alarm; isRunning() tells whether it is up.
 */
public class AlarmService extends Service {
    private static boolean running;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
