/*
 * Records each download start in a one-minute sliding window and stops an automatic download that
 * requests the same URL too often. notifyStart must run on the main controller's thread. It builds
 * a DownloadEvent, dispatches it on the shared downloads signal and prunes old events from the
 * head of the queue. It then either queues the event or throws. The signal and the queue are both
 * static, so all callers share one window.
 */
package rs.lib.mp.net;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.core.ErrorLogger;
import rs.lib.core.Log2;
import rs.lib.mp.dispatch.ControllerRegistry;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.text.TextUtil;
import rs.lib.mp.time.DateUtil;

public final class DownloadsMonitor {
    /**
     * Each start that passes the thread check is dispatched here, including starts that the rate
     * check then rejects.
     */
    private static Signal<DownloadsMonitor.DownloadEvent> downloads = new Signal<>(false, 1, null);
    /**
     * Holds events in arrival order, oldest at index 0; pruning removes only from the head.
     */
    private static final ArrayList<DownloadsMonitor.DownloadEvent> eventQueue = new ArrayList<>();

    private DownloadsMonitor() {
    }

    public static final Signal<DownloadsMonitor.DownloadEvent> getDownloads() {
        return downloads;
    }

    public static final void notifyStart(
        String inUrl,
        Exception error,
        String tag,
        boolean manual
    ) {
        Intrinsics.checkParameterIsNotNull(inUrl, "inUrl");
        ControllerRegistry.instance.getMainController().checkCurrent();
        Log2.log("DownloadsMonitor.notifyStart(), url=" + inUrl + ", manual=" + manual);
        // The URL is normalised with stripNoCache before it is stored and compared, so the count
        // below works on the normalised form.
        String url = TextUtil.INSTANCE.stripNoCache(inUrl);
        DownloadsMonitor.DownloadEvent e = new DownloadsMonitor.DownloadEvent(url);
        // One timestamp serves both as the event's time and as the reference for the ages of
        // queued events.
        long time = DateUtil.now();
        e.setTime(time);
        e.setActive(manual);
        e.setTag(tag);
        e.setError(error);
        // Listeners are notified before the rate check, so they also see a start that is rejected
        // below.
        downloads.dispatch(e);

        // drop events older than a minute from the head of the queue
        int iterationLimit = 1000;
        int iteration;
        DownloadsMonitor.DownloadEvent prev;
        // Stops at the first event aged 0 to 60000 ms. An event with a negative age, timestamped
        // after now, is also dropped. The loop is capped at 1000 removals.
        for(iteration = 0; iteration < iterationLimit && eventQueue.size() != 0; ++iteration) {
            Object first = eventQueue.get(0);
            Intrinsics.checkExpressionValueIsNotNull(first, "eventQueue[0]");
            prev = (DownloadsMonitor.DownloadEvent)first;
            long d = time - prev.getTime();
            long MAX_AGE = 60000L;
            if (d <= MAX_AGE && d >= 0L) {
                break;
            }

            eventQueue.remove(0);
        }

        // Reaching the cap logs an IllegalStateException and carries on; the cap is also reached
        // when the queue empties after exactly 1000 removals.
        if (iteration == iterationLimit) {
            ErrorLogger.ErrorLog.logException((Throwable) (new IllegalStateException("Too many iterations")));
        }

        // A manual start is queued without the rate check, so it is never rejected.
        if (manual) {
            eventQueue.add(e);
        } else {
            int MAX_EVENTS = 10;
            int count = 0;
            int size = eventQueue.size();

            // Every event still in the queue is counted, starting at its head.
            for(int i = 0; i < size; ++i) {
                Object manualCheck = eventQueue.get(i);
                Intrinsics.checkExpressionValueIsNotNull(manualCheck, "eventQueue[i]");
                prev = (DownloadsMonitor.DownloadEvent)manualCheck;
                if (prev.isActive()) {
                    // a manual download restarts the count
                    count = 0;
                } else if (Intrinsics.areEqual(prev.getUrl(), e.getUrl())) {
                    ++count;
                }
            }

            // Counts automatic starts of the same URL since the latest manual start of any URL.
            // With 10 such starts queued, count is 10 and the 11th is accepted; with 11 queued,
            // the 12th throws. A rejected start is not added to the queue, and the error log
            // receives its URL and the stack trace of its error, if it has one.
            if (count > MAX_EVENTS) {
                ErrorLogger.ErrorLog.setParam("url", e.getUrl());
                ErrorLogger.Companion l = ErrorLogger.ErrorLog;
                Exception cause = e.getError();
                l.setParam("stack", cause != null ? Log2.stackTrace(cause) : null);
                // The exception propagates to the caller, so HttpTask.doStart stops before any
                // request is built.
                throw new IllegalStateException("more than " + MAX_EVENTS + " requests per minute");
            }

            eventQueue.add(e);
        }
    }


    public static final void registerDownload(String url, Exception error, String tag, boolean manual) {
        notifyStart(url, error, tag, manual);
    }

    /**
     * Event for one download start: the normalised URL, the start time from DateUtil.now, the
     * manual flag stored as active, a free-form tag and an optional error.
     */
    public static final class DownloadEvent extends Event {
        private long time;
        private String url;
        private boolean active;
        private String tag;
        private Exception error;

        public final long getTime() {
            return this.time;
        }

        public final void setTime(long time) {
            this.time = time;
        }

        public final String getUrl() {
            return this.url;
        }

        public final boolean isActive() {
            return this.active;
        }

        public final void setActive(boolean active) {
            this.active = active;
        }

        public final String getTag() {
            return this.tag;
        }

        public final void setTag(String tag) {
            this.tag = tag;
        }

        public final Exception getError() {
            return this.error;
        }

        public final void setError(Exception error) {
            this.error = error;
        }


        public DownloadEvent(String url) {
            super("download");
            Intrinsics.checkParameterIsNotNull(url, "url");
            this.url = url;
        }
    }

    /**
     * The downloads signal for listeners of plain events.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Signal<Event> getSignal() {
        // Unchecked raw cast of the same signal object; no new signal is created.
        return (Signal) downloads;
    }
}
