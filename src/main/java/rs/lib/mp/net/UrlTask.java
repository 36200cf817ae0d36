package rs.lib.mp.net;

import kotlin.x.d.o_2;

import rs.lib.mp.task.Task2;

/**
 * Holds the URL and the result state shared by URL tasks. The URL is fixed and non-null.
 */
public abstract class UrlTask extends Task2 {
    private final String url;
    private String message;
    private Exception error;
    private String responseText;
    private boolean manual;

    public UrlTask(String url) {
        super();
        o_2.b(url, "url");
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

    public final Exception getError() {
        return this.error;
    }

    public final String getResponseText() {
        return this.responseText;
    }

    public final void setError(Exception error) {
        this.error = error;
    }
}
