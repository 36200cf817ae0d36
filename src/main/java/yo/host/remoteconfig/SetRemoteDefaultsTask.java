/*
 * BaseTask that loads an XML defaults resource into Firebase Remote Config. Any exception from
 * getInstance or setDefaults is sent to ErrorLogger instead of escaping doRun, so a bad resource
 * does not throw to the task runner.
 */
package yo.host.remoteconfig;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import rs.lib.core.ErrorLogger;
import app.core.task.BaseTask;

public class SetRemoteDefaultsTask extends BaseTask {
	private int defaultsResId;

	public SetRemoteDefaultsTask(int defaultsResId) {
		this.defaultsResId = defaultsResId;
	}

	@Override
	protected void doRun() {
		try {
			FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
			firebaseRemoteConfig.setDefaults(this.defaultsResId);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
	}
}
