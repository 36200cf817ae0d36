/*
 * Task2 that asks Firebase Remote Config to fetch values, using a cache expiration in seconds. It
 * ends with done on success, or with errorFinish and a generic RsError on failure. Fetched values
 * are not activated here; the controller activates them through clearCache after success.
 */
package yo.host.remoteconfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.core.DebugLog;
import rs.lib.core.RsError;
import rs.lib.mp.task.Task2;

public class RemoteConfigFetchTask extends Task2 {
	private long cacheExpiration;

	public RemoteConfigFetchTask(long cacheExpiration) {
		this.cacheExpiration = cacheExpiration;
	}

	@Override
	protected void doStart() {
		FirebaseRemoteConfig firebaseConfig = FirebaseRemoteConfig.getInstance();
		firebaseConfig.fetch(cacheExpiration)
				.addOnCompleteListener(task -> {
					if (!task.isSuccessful()) {
						DebugLog.logSevere("Remote config fetch failed");
						errorFinish(new RsError("error","Error"));
					} else {
						done();
					}
				});
	}
}
