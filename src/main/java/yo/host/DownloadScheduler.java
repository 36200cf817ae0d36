/*
 * Answers download questions for the host: whether downloading may proceed, based on session state
 * and a remote config flag, and whether the app is in the background, read from the
 * ActivityStateTracker state. subscribe must be called before tracker state changes are forwarded
 * to stateDispatcher, which onChange also refers to.
 */
package yo.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.events.Signal;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;

import yo.host.remoteconfig.RemoteConfigController;

public class DownloadScheduler {
	public Signal stateDispatcher = new Signal();
	public Signal onChange = stateDispatcher;

	private Listener<Event> changeListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {
			stateDispatcher.dispatch(null);
		}
	};

	private Listener<Event> emptyListener = new Listener<Event>() {
		@Override
		public void onEvent(Event event) {

		}
	};
	
	/**
	 * Returns the session's mobile data subscription flag, except that it is false while an
	 * ongoing notification is active and the "schedule_downloads_when_foreground_service_2" config
	 * flag is off.
	 */
	public boolean shouldDownload() {
		RemoteConfigController controller = YoHost.getInstance().getAppSettings();
		boolean isMobileDataSubscriptionActive = YoHost.getInstance().getSessionManager().isMobileDataSubscriptionActive();
		if (isMobileDataSubscriptionActive && YoHost.getInstance().isOngoingNotificationActive()) {
			if (!controller.getConfigBoolean("schedule_downloads_when_foreground_service_2")) {
				return false;
			}
		}

		return isMobileDataSubscriptionActive;
	}

	public boolean isInBackground() {
		return YoHost.getInstance().getActivityTracker().state == ActivityStateTracker.STATE_BACKGROUND;
	}
	
	public void subscribe() {
		YoHost.getInstance().getActivityTracker().stateListeners.add(changeListener);
		YoHost.getInstance().notificationSignal.add(emptyListener);
	}

	/**
	 * True while the app is not in the background.
	 */
	public boolean isActive() {
		return !isInBackground();
	}

	/**
	 * True while the app is in the background, where downloads take the scheduled path.
	 */
	public boolean isMobileDataSubscriptionActive() {
		return isInBackground();
	}

	/**
	 * True when the active network is a mobile data connection.
	 */
	public boolean isMobileDataInUse() {
		// Returns false when no network is active or it is not connected; only TYPE_MOBILE counts.
		ConnectivityManager manager = (ConnectivityManager) YoHost.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}
}
