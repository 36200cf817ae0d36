package app.core;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.time.Timer;

/**
 * Handles repeating of actions in case of errors
 * First delay is 1 seconds, then 5, 10, 60 etc.
 */
public class AutoRepeater {

	private Runnable callback;
	/**
	 * Delays in seconds, indexed by retry count; the last entry is reused for every retry past the
	 * end of the table.
	 */
	private static int[] RETRY_INTERVALS_SEC = { 1, 5, 10, 60, 300, 900, 1800 };
	private Timer timer;
    public String name;
 	private Listener<Event> retryListener = (event) -> {
        DebugLog.logInfo("AutoRepeater.onRetryTick(), name=" + name);
        notifyRetry();
    };
    private int retryCount = 0;
    private boolean started = false;
    private int[] intervals;

    /**
     *
     * @param callback to rerun
     */
	public AutoRepeater(Runnable callback) {
		this.callback = callback;
        this.timer = new Timer(1000L, 1);
        timer.getOnTick().add(retryListener);
        intervals = RETRY_INTERVALS_SEC;
	}

    /**
     * Always returns the delay for the current retryCount field; the parameter only decides
     * whether the table end is used. For example, retryCount 2 gives 10000 ms, and retryCount 9
     * gives 1800000 ms.
     */
    private long computeDelayMs(int retryCount) {
        int[] intervals = this.intervals;
        long maxIntervalMs = intervals[intervals.length - 1] * 1000;
        if (retryCount < intervals.length) {
            maxIntervalMs = intervals[this.retryCount] * 1000;
        }
        return maxIntervalMs;
    }

    private void notifyRetry() {
        this.callback.run();
    }

	public void stop() {
        timer.stop();
        timer.getOnTick().remove(retryListener);
		callback = null;
	}
	
	public boolean isRetrying() {
		return retryCount != 0;
	}

    public boolean isRunning() {
        return timer.isRunning();
    }

    public void reset() {
        retryCount = 0;
        timer.reset();
    }

    /**
     * Schedules execution of the callback upon elapsing timeout started from now.
     * The timeout delay increments each consequent call
     */
    public void scheduleNextRetry() {
        long intervalMs = computeDelayMs(retryCount);
        retryCount++;
        // The timer is reset before the new delay is set, so an earlier pending tick is dropped
        // rather than stacked.
        timer.reset();
        timer.setDelay(intervalMs);
        DebugLog.logInfo("AutoRepeater.scheduleNextRetry(), myTimer.start(), ms=" + intervalMs + ", name=" + name);
        timer.start();
    }

    /**
     * Cancels last scheduled retry and resets delay to previous value
     */
    public void cancelLastRetry() {
        if (timer.isRunning()) {
            retryCount--;
            timer.reset();
        }
    }

    /**
     * Starts or pauses the timer depending on whether there are operation to retry
     * @param active true to resume a pending retry, false to pause it
     */
    public void setActive(boolean active) {
        if (this.started == active) {
            return;
        }
        this.started = active;
        // With no retry pending, only the flag changes, and the timer is never started here.
        if (retryCount == 0) {
            return;
        }
        if (!active) {
            timer.stop();
            return;
        }
        // Resuming restarts the full delay for the current count instead of continuing any time
        // already elapsed.
        long intervalMs = computeDelayMs(retryCount);
        DebugLog.logInfo("AutoRepeater.start(), intervalMs=" + intervalMs + ", name=" + name);
        timer.reset();
        timer.setDelay(intervalMs);
        timer.start();
    }
}
