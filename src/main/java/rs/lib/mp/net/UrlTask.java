/*
 * Base task for loading one URL. It keeps the fixed URL, the manual flag passed on to
 * DownloadsMonitor, and the response strings; HttpTask fills message with the body text, which
 * both getMessage and getText return.
 */
package rs.lib.mp.net;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.task.Task2;

public abstract class UrlTask extends Task2 {
    private final String url;
    private String message;
    private Exception error;
    private String responseText;
    /**
     * True for a user-initiated load; DownloadsMonitor then queues the start without the rate
     * check.
     */
    private boolean manual;

    public UrlTask(String url) {
        super();
        Intrinsics.checkParameterIsNotNull(url, "url");
        this.url = url;
    }

    public final void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final String getMessage() {
        return this.message;
    }

    public final boolean getManual() {
        return this.manual;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setManual(boolean manual) {
        this.manual = manual;
    }

    public final String getResponseText() {
        return this.responseText;
    }

    public final String getText() {
        return this.message;
    }
}
