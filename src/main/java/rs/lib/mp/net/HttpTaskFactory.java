/*
 * Creates UrlTask instances for URLs; each task it returns is a new HttpTask.
 */
package rs.lib.mp.net;

import kotlin.jvm.internal.Intrinsics;

public final class HttpTaskFactory {
    public static final HttpTaskFactory INSTANCE = new HttpTaskFactory();

    public static final UrlTask create(String url) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        return new HttpTask(url);
    }

    private HttpTaskFactory() {
    }
}
