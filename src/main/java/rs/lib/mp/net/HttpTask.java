/*
 * Runs one HTTP GET for a URL as a Task2, using its own OkHttpClient whose timeouts are read from
 * HttpTimeouts at construction. doStart runs on the dispatcher thread and first registers the
 * start with DownloadsMonitor. It fails early when internet access is locked or the URL is
 * malformed, and otherwise enqueues the call with an HttpCallback. The callback returns results
 * through notifyResponse and notifyIoError, which drop them if the task was cancelled. The
 * interceptor wraps each response body so that reading it reports progress.
 */
package rs.lib.mp.net;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.Platform;
import rs.lib.core.RsError;
import rs.lib.mp.locale.LocaleManager;

public final class HttpTask extends UrlTask {
    /**
     * Built per task, so changing HttpTimeouts affects only tasks constructed afterwards.
     */
    private final OkHttpClient httpClient;
    /**
     * Assigned only in doStart, once the request is built; doCancel depends on it.
     */
    private Call call;

    public HttpTask(String url) {
        super(url);
        Intrinsics.checkParameterIsNotNull(url, "url");

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(HttpTimeouts.connectTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(HttpTimeouts.readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(HttpTimeouts.writeTimeout, TimeUnit.MILLISECONDS);
        builder.callTimeout(HttpTimeouts.callTimeout, TimeUnit.MILLISECONDS);
        // wraps every response body so that download progress is reported
        builder.addInterceptor(new Interceptor() {
            @Override
            public final Response intercept(Interceptor.Chain chain) throws IOException {
                // Application interceptor: the body is swapped after the network chain returns, so
                // everything downstream, including HttpCallback, reads through
                // ResponseBodyWrapper.
                Response response = chain.proceed(chain.request());
                ResponseBody body = response.body();
                if (body == null)
                    throw new IllegalStateException("Required value was null.".toString());
                Response.Builder responseBuilder = response.newBuilder();
                responseBuilder.body(new HttpTask.ResponseBodyWrapper(HttpTask.this, body));
                return responseBuilder.build();
            }
        });
        OkHttpClient client = builder.build();
        Intrinsics.checkExpressionValueIsNotNull(client, "builder.build()");
        this.httpClient = client;
    }

    public static final void notifyIoError(HttpTask task, IOException e) {
        task.onIoError(e);
    }

    private final void onResponse(String text) {
        if (this.isCancelled()) {
            return;
        }
        // The body text becomes available through getMessage and getText, and done() then
        // completes the task.
        setMessage(text);
        this.done();
    }

    @Override
    protected void doCancel() {
        // Must run on the dispatcher thread. Throws UninitializedPropertyAccessException when
        // doStart never created a call, as on the internet-lock and bad-URL paths.
        Platform.getDispatcher().checkThread();
        Call currentCall = this.call;
        if (currentCall == null) {
            Intrinsics.throwUninitializedPropertyAccessException("call");
            throw null;
        }
        currentCall.cancel();
    }

    @Override
    protected void doStart() {
        Platform.getDispatcher().checkThread();
        // Can throw IllegalStateException for a rate-limited URL, before any request is built.
        DownloadsMonitor.notifyStart(
            this.getUrl(),
            this.getError(),
            this.getResponseText(),
            this.getManual()
        );
        // While InternetAccessState holds the lock, the task fails at once without any network
        // traffic.
        if (InternetAccessState.isInternetAccessLocked()) {
            RsError error = new RsError("internetAccessLocked", "Update error");
            error.setDetails("InternetAccessLocked");
            this.errorFinish(error);
        } else {
            Request request;
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(this.getUrl());
                request = builder.build();
                Intrinsics.checkExpressionValueIsNotNull(request, "Request.Builder()\n      …url)\n            .build()");
            } catch (IllegalArgumentException e) {
                // the url could not be parsed into a request
                ErrorLogger.ErrorLog.setParam("url", this.getUrl());
                // The URL is attached to the error log before the exception is logged, so the
                // report names the failing address; the task then ends with an RsError built from
                // the exception.
                ErrorLogger.ErrorLog.logException((Throwable) e);
                errorFinish(new RsError((Exception)e, (String)e.getMessage()));
                return;
            }
            Call newCall = this.httpClient.newCall(request);
            Intrinsics.checkExpressionValueIsNotNull(newCall, "httpClient.newCall(request)");
            this.call = newCall;
            if (newCall == null) {
                Intrinsics.throwUninitializedPropertyAccessException("call");
                throw null;
            }
            // Asynchronous: OkHttp invokes the callback on its own thread, and HttpCallback posts
            // the results back to the dispatcher.
            newCall.enqueue(new HttpCallback(this));
        }
    }

    public static final void notifyResponse(HttpTask task, String text) {
        task.onResponse(text);
    }

    private final void onIoError(IOException e) {
        if (this.isCancelled()) {
            return;
        }
        // Chooses the error kind from current connectivity: no connection gives noConnection,
        // otherwise loadError; both pass the IOException message along.
        if (!ConnectionChecker.instance.isConnected()) {
            this.errorFinish(
                new RsError("noConnection", LocaleManager.getString("No connection"), e.getMessage())
            );
            return;
        }

        this.errorFinish(
            new RsError("loadError", LocaleManager.getString("Update error"), e.getMessage())
        );
    }

    /**
     * Forwards content type and length to the original body and reports bytes read to
     * host.progress.
     */
    private static final class ResponseBodyWrapper extends ResponseBody {
        private final HttpTask host;
        private final ResponseBody body;
        private final Lazy lazySource;

        public ResponseBodyWrapper(HttpTask host, ResponseBody responseBody) {
            super();
            Intrinsics.checkParameterIsNotNull(host, "host");
            Intrinsics.checkParameterIsNotNull(responseBody, "responseBody");
            this.host = host;
            this.body = responseBody;

           final class SourceInitializer extends Lambda<BufferedSource> implements Function0<BufferedSource> {
               @Override
               public final BufferedSource invoke() {
                   BufferedSource bodySource = ResponseBodyWrapper.this.body.source();
                   Intrinsics.checkExpressionValueIsNotNull(bodySource, "responseBody.source()");
                   return Okio.buffer(ResponseBodyWrapper.this.wrapSource(bodySource));
               }

               SourceInitializer() {
                   super(0);
               }
           }
            // Lazy, so the wrapped source is built on the first source() call, and that same
            // buffered source, with its byte counter, is returned afterwards.
            this.lazySource = LazyKt.lazy(new SourceInitializer());
        }

        @Override
        public MediaType contentType() {
            return this.body.contentType();
        }

        @Override
        public long contentLength() {
            return this.body.contentLength();
        }

        @Override
        public BufferedSource source() {
            return this.getSource();
        }

        private final BufferedSource getSource() {
            return (BufferedSource)this.lazySource.getValue();
        }

        private final Source wrapSource(Source upstream) {
            return new ForwardingSource(upstream) {
                private int bytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    Intrinsics.checkParameterIsNotNull(sink, "sink");
                    long read = super.read(sink, byteCount);
                    if (read != -1L) {
                        // The end-of-stream result of -1 is not added, but progress is still
                        // reported on that final read.
                        this.bytesRead += (int)read;
                    }

                    // contentLength is -1 when the length is unknown, so progress then receives -1
                    // as the total.
                    int size = (int)ResponseBodyWrapper.this.body.contentLength();
                    ResponseBodyWrapper.this.host.progress(this.bytesRead, size);
                    return read;
                }
            };
        }
    }
}
