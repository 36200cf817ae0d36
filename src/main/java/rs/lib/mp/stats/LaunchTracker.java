/*
 * Process-wide singleton, created lazily under a lock, that owns one Session begun at the process
 * start time.
 */
package rs.lib.mp.stats;

import android.os.Process;
import android.os.SystemClock;

import app.core.DebugLog;

/**
 * Measures how long the app takes to launch: a session runs from the start of the process until
 * the app reports that it is ready.
 */
public final class LaunchTracker {
    private static LaunchTracker instance;

    /**
     * Process.getStartElapsedRealtime and SystemClock.elapsedRealtime share one clock, so the
     * subtraction in finish gives the time since the process started.
     */
    private final Session session = new Session(Process.getStartElapsedRealtime());

    public static synchronized LaunchTracker get() {
        if (instance == null) {
            instance = new LaunchTracker();
        }
        return instance;
    }

    public Session getSession() {
        return session;
    }

    public static final class Session {
        private final long startMs;
        /**
         * -1 marks a session not yet finished; finish sets the duration once and logs it.
         */
        private long durationMs = -1;

        Session(long startMs) {
            this.startMs = startMs;
        }

        /**
         * Only the first finish counts: later launches of the screen in the same process are not
         * cold launches.
         */
        public void finish() {
            if (durationMs != -1) return;
            durationMs = SystemClock.elapsedRealtime() - startMs;
            DebugLog.logInfo("Launch finished, ms=" + durationMs);
        }
    }
}
