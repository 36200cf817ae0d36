/*
 * Service that, on each start, asks the host's widget updater to apply weather settings, then
 * returns START_STICKY so the system may recreate it after killing it; it offers no binding.
 */
package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.DebugLog;

import yo.host.YoHost;

public class WidgetUpdateService extends Service {

	@Override
	public void onDestroy() {
		DebugLog.logInfo("WidgetUpdateService.onDestroy()");
	}

	@Override
	public IBinder onBind (Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		DebugLog.logInfo("WidgetUpdateService.onStartCommand(), startId=" + startId);
		YoHost.getInstance().getWidgetUpdater().applyWeatherSettings();
		return Service.START_STICKY;
	}
}
