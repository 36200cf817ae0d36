package yo.host.worker;

import androidx.work.Configuration;

/**
 * The WorkManager configuration that the Application class hands out (on-demand initialization).
 */
public final class WorkConfigProvider {

	private WorkConfigProvider() {
	}

	public static Configuration createConfiguration() {
		return new Configuration.Builder().build();
	}
}
