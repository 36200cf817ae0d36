/*
 * Carries OkHttp's asynchronous callbacks back to an HttpTask on the platform dispatcher thread.
 * Failures and non-success statuses are routed to HttpTask.notifyIoError. A successful body is
 * read fully into a string on the callback thread and then posted to HttpTask.notifyResponse.
 */
package rs.lib.mp.net;

import java.io.IOException;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.core.Log2;
import rs.lib.mp.Platform;

public final class HttpCallback implements Callback {
    final HttpTask task;

    HttpCallback(HttpTask task) {
        this.task = task;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(e, "e");
        Platform.getDispatcher().post(new Function0() {
            @Override
            public Object invoke() {
                this.perform();
                return Unit.INSTANCE;
            }

            public final void perform() {
                HttpTask.notifyIoError(HttpCallback.this.task, e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Intrinsics.checkParameterIsNotNull(call, "call");
        Intrinsics.checkParameterIsNotNull(response, "response");
        Throwable failure = null;

        try {
            // A response without a success status is turned into an IOException, which is reported
            // as a failure.
            if (!response.isSuccessful()) {
                // The post happens inside onFailure, so the task treats an HTTP error status like
                // a network failure; the finally block still closes the response.
                onFailure(call, new IOException("Unexpected code " + response));
                return;
            }

            Headers headers = response.headers();
            Iterable names = headers.names();
            Intrinsics.checkExpressionValueIsNotNull(names, "headersList.names()");
            for (String name : (Iterable<String>) names) {
                // Logs each header name once, with the value that Headers.get returns for it.
                Log2.log(name + ", " + headers.get(name));
            }

            ResponseBody body = response.body();
            if (body == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }

            // Reading the whole body here drives the progress-reporting wrapper installed by
            // HttpTask, so the progress calls come from this thread before the text reaches the
            // dispatcher.
            final String text = body.string();
            Platform.getDispatcher().post(new Function0() {
                @Override
                public Object invoke() {
                    this.perform();
                    return Unit.INSTANCE;
                }

                public final void perform() {
                    HttpTask currentTask = HttpCallback.this.task;
                    Intrinsics.checkExpressionValueIsNotNull(text, "text");
                    HttpTask.notifyResponse(currentTask, text);
                }
            });
        } catch (Throwable t) {
            failure = t;
            throw t;
        } finally {
            // Closes the response on every path; when failure is set, an error raised by the close
            // is added to it as suppressed.
            CloseableKt.closeFinally(response, failure);
        }

    }
}
