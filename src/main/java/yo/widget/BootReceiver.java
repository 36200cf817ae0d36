/*
 * Logs each broadcast it receives and logs again once the host reports it has loaded; the intent
 * itself is not read.
 */
package yo.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.DebugLog;

import yo.host.YoHost;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive (Context context, Intent intent) {
		DebugLog.logInfo("BootReceiver.onReceive()");

		YoHost.getInstance().whenLoaded(() -> {
			DebugLog.logInfo("BootReceiver, host loaded");
		});
	}

}
