package rs.lib.mp.net;

import kotlin.x.d.o_2;

public final class HttpTaskFactory {
    public static final HttpTaskFactory INSTANCE = new HttpTaskFactory();

    /**
     * Always creates a new HttpTask, each with its own client.
     */
    public final UrlTask create(String url) {
        o_2.b(url, "url");
        return new HttpTask(url);
    }

    private HttpTaskFactory() {
    }
}
