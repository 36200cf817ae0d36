/*
 * Runnable whose only effect is a debug log line marking the end of the work; it holds no state.
 */
package yo.notification.temperatureleap;

import app.core.DebugLog;

/**
 * Runs on the main thread when the temperature leap notification work has completed or was
 * cancelled; the check itself has already rescheduled the next one.
 */
final class CompletionListener implements Runnable {
    @Override
    public void run() {
        DebugLog.logDebug("temperatureleap.NotificationWorker", "work finished");
    }
}
