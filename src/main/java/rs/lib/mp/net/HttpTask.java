package rs.lib.mp.net;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import kotlin.x.d.o_2;
import kotlin.x.d.p_2;

import l.a0;
import l.c0;
import l.d0;
import l.e_2;
import l.u;
import l.v;
import l.x;

import m.k_2;
import m.y;

import rs.lib.mp.ErrorLogger;
import rs.lib.mp.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.LocaleManager;

/**
 * Each task builds its own client using the current HttpTimeouts values. Changing those values
 * later does not affect tasks already created.
 */
public final class HttpTask extends UrlTask {
    private final x httpClient;
    private e_2 call;

    public HttpTask(String url) {
        super(url);
        o_2.b(url, "url");

        x.b builder = new x.b();
        builder.b(HttpTimeouts.connectTimeout, TimeUnit.MILLISECONDS);
        builder.a(HttpTimeouts.readTimeout, TimeUnit.MILLISECONDS);
        builder.c(HttpTimeouts.writeTimeout, TimeUnit.MILLISECONDS);
        builder.d(HttpTimeouts.callTimeout, TimeUnit.MILLISECONDS);
        // wraps every response body so that download progress is reported
        builder.a(new u() {
            @Override
            public final c0 a(u.a chain) throws IOException, NoSuchAlgorithmException {
                c0 response = chain.a(chain.a());
                d0 body = response.a();
                if (body == null)
                    throw new IllegalStateException("Required value was null.".toString());
                c0.a responseBuilder = response.u();
                responseBuilder.a(new HttpTask.ResponseBodyWrapper(HttpTask.this, body));
                return responseBuilder.a();
            }
        });
        x client = builder.a();
        o_2.a(client, "builder.build()");
        this.httpClient = client;
    }

    public static final void notifyIoError(HttpTask task, IOException e) {
        task.onIoError(e);
    }

    /**
     * A response that arrives after cancellation is dropped without finishing the task.
     */
    private final void onResponse(String text) {
        if (this.isCancelled()) {
            return;
        }
        setMessage(text);
        this.done();
    }

    @Override
    protected void doCancel() {
        Platform.getDispatcher().checkThread();
        e_2 currentCall = this.call;
        if (currentCall == null) {
            o_2.c("call");
            throw null;
        }
        currentCall.cancel();
    }

    @Override
    protected void doStart() {
        Platform.getDispatcher().checkThread();
        // The start is reported before the lock check, so the monitor's rate limit applies even to
        // blocked requests.
        DownloadsMonitor.notifyStart(
            this.getUrl(),
            this.getError(),
            this.getResponseText(),
            this.getManual()
        );
        // While internet access is locked, the task fails without any network call.
        if (InternetAccessState.isInternetAccessLocked()) {
            RsError error = new RsError("internetAccessLocked", "Update error");
            error.setDetails("InternetAccessLocked");
            this.errorFinish(error);
        } else {
            a0 request;
            try {
                a0.a builder = new a0.a();
                builder.b(this.getUrl());
                request = builder.a();
                o_2.a(request, "Request.Builder()\n      …url)\n            .build()");
            } catch (IllegalArgumentException e) {
                // the url could not be parsed into a request
                ErrorLogger.ErrorLog.setParam("url", this.getUrl());
                ErrorLogger.ErrorLog.logException((Throwable) e);
                errorFinish(new RsError((Exception)e, (String)e.getMessage()));
                return;
            }
            e_2 newCall = this.httpClient.a(request);
            o_2.a(newCall, "httpClient.newCall(request)");
            this.call = newCall;
            if (newCall == null) {
                o_2.c("call");
                throw null;
            }
            // The callback runs on a client thread. HttpCallback posts the results back to the
            // dispatcher.
            newCall.a(new HttpCallback(this));
        }
    }

    public static final void notifyResponse(HttpTask task, String text) {
        task.onResponse(text);
    }

    /**
     * A failure that arrives after cancellation is ignored. Otherwise, having no connection is
     * reported apart from other load errors.
     */
    private final void onIoError(IOException e) {
        if (this.isCancelled()) {
            return;
        }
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

    private static final class ResponseBodyWrapper extends d0 {
        private final HttpTask host;
        private final d0 body;
        private final kotlin.f_2 lazySource;

        public ResponseBodyWrapper(HttpTask host, d0 responseBody) {
            super();
            o_2.b(host, "host");
            o_2.b(responseBody, "responseBody");
            this.host = host;
            this.body = responseBody;

           final class SourceInitializer extends p_2<m.h_2> implements kotlin.x.c.a<m.h_2> {
               @Override
               public final m.h_2 invoke() {
                   m.h_2 bodySource = ResponseBodyWrapper.this.body.q();
                   o_2.a(bodySource, "responseBody.source()");
                   return m.p_2.a(ResponseBodyWrapper.this.wrapSource(bodySource));
               }

               SourceInitializer() {
                   super(0);
               }
           }
            // The wrapped source is created lazily, on first access, and then reused.
            this.lazySource = kotlin.g_2.a(new SourceInitializer());
        }

        @Override
        public v p() {
            return this.body.p();
        }

        @Override
        public long d() {
            return this.body.d();
        }

        @Override
        public m.h_2 q() {
            return this.getSource();
        }

        private final m.h_2 getSource() {
            return (m.h_2)this.lazySource.getValue();
        }

        private final y wrapSource(y upstream) {
            return new k_2(upstream) {
                private int bytesRead;

                @Override
                public long b(m.f_2 sink, long byteCount) {
                    o_2.b(sink, "sink");
                    long read = super.b(sink, byteCount);
                    // The end-of-stream value, -1, is not added. Progress is still reported with
                    // the final total.
                    if (read != -1L) {
                        this.bytesRead += (int)read;
                    }

                    // The total is the declared content length, which may be -1 when unknown. Both
                    // counts are narrowed to int.
                    int size = (int)ResponseBodyWrapper.this.body.d();
                    ResponseBodyWrapper.this.host.progress(this.bytesRead, size);
                    return read;
                }
            };
        }
    }
}
