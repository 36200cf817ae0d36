/*
 * On every broadcast, whatever the intent holds, gives the host's requestLoad a new AlarmRunnable,
 * whose run calls the temperature leap notifier's onAlarm.
 */
package yo.notification.temperatureleap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import yo.host.YoHost;

public final class CheckAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		YoHost.getInstance().requestLoad(new AlarmRunnable());
	}
}
