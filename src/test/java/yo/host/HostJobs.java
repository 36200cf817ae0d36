/*
 * Starts WorkManager jobs that were handed to JobScheduler, one pass per runDue call. Each pending
 * job whose service is SystemJobService is stamped with the uptime at which it was first seen.
 * Once its minimum latency has passed on SystemClock, it is started exactly once, in a single
 * SystemJobService created on first use. The stamp map is the only state carried between calls.
 */
package yo.host;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.SystemClock;

import androidx.work.impl.background.systemjob.SystemJobService;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part for the app's WorkManager work, which reaches Android's JobScheduler here
 * (WorkManager's in-process scheduler stays off in this process): each pending job is started once
 * in WorkManager's SystemJobService, as Android starts it, when its delay has passed on the host's
 * clock since this first saw it.
 */
public final class HostJobs {
    /**
     * Keyed by the identity of the JobInfo instance. The value is the first-seen uptime, or -1
     * once the job has been started.
     */
    private final Map<JobInfo, Long> seen = new IdentityHashMap<>();
    private SystemJobService service;

    public void runDue() {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!SystemJobService.class.getName().equals(job.getService().getClassName())) continue;
            // For example, a job with a 10 000 ms latency first seen at uptime 2 000 starts on the
            // first call at uptime 12 000 or later.
            long now = SystemClock.uptimeMillis();
            seen.putIfAbsent(job, now);
            // started already (-1), or not yet due
            if (seen.get(job) < 0 || now < seen.get(job) + job.getMinLatencyMillis()) continue;
            seen.put(job, -1L);
            if (service == null) service = Robolectric.setupService(SystemJobService.class);
            // Only the job id and its extras are filled in; the other JobParameters arguments are
            // null, zero or false.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    null, 0, false, false, false, null, null, null));
        }
    }
}
