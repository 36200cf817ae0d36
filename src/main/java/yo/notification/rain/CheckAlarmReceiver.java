/*
 * On each alarm broadcast, passes a new CheckRunnable to YoHost.requestLoad, which later runs the
 * rain notifier's automatic check.
 */
package yo.notification.rain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.DebugLog;
import yo.host.YoHost;

public final class CheckAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		DebugLog.logDebugFormatIfEnabled("RainCheckAlarmReceiver", "onReceiver");
		YoHost.getInstance().requestLoad(new CheckRunnable());
	}
}
