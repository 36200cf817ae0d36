/*
 * Callback that, when run, hands an alarm to the host's temperature leap notifier through onAlarm.
 */
package yo.notification.temperatureleap;

import rs.lib.mp.Callback;

import yo.host.YoHost;

public final class AlarmRunnable implements Callback {
	AlarmRunnable() {
	}

	@Override
	public void run() {
		YoHost host = YoHost.getInstance();
		host.getTemperatureLeapNotifier().onAlarm();
	}
}
