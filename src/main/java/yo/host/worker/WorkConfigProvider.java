/*
 * Builds the WorkManager configuration; its only setting is the JobScheduler job id range, 10000
 * to 20000, and everything else keeps WorkManager's defaults.
 */
package yo.host.worker;

import androidx.work.Configuration;

/**
 * The WorkManager configuration that the Application class hands out (on-demand initialization).
 * WorkManager's JobScheduler job ids stay above the host's own jobs (JobsController counts up from 1).
 */
public final class WorkConfigProvider {

	private WorkConfigProvider() {
	}

	public static Configuration createConfiguration() {
		return new Configuration.Builder().setJobSchedulerJobIdRange(10000, 20000).build();
	}
}
