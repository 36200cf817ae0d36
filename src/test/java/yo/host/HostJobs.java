package yo.host;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import androidx.work.impl.background.systemjob.SystemJobService;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for the app's WorkManager work, which reaches Android's JobScheduler here
 * (WorkManager's in-process scheduler stays off in this process): each pending job that is due,
 * one without a delay, is started once in WorkManager's SystemJobService, as Android starts it.
 */
public final class HostJobs {
    private final Set<JobInfo> started = Collections.newSetFromMap(new IdentityHashMap<>());
    private SystemJobService service;

    public void runDue() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getMinLatencyMillis() > 0 || !started.add(job)) continue;
            if (service == null) service = Robolectric.setupService(SystemJobService.class);
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    null, 0, false, false, false, null, null, null));
        }
    }
}
