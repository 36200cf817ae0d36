// Stand-in for Fast Android Networking's request (see com.androidnetworking.AndroidNetworking).
// The file is written on OkHttp's thread; progress and the result are delivered on the main thread.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final DownloadBuilder builder;
    private volatile DownloadProgressListener progressListener;
    private volatile boolean cancelled;
    private Call call;

    private ANRequest(DownloadBuilder builder) {
        this.builder = builder;
    }

    public void setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
    }

    public void startDownload(final DownloadListener listener) {
        Request.Builder request = new Request.Builder().url(builder.url);
        for (Map.Entry<String, String> header : builder.headers.entrySet()) {
            request.addHeader(header.getKey(), header.getValue());
        }
        if (builder.noCache) {
            request.cacheControl(CacheControl.FORCE_NETWORK);
        }
        if (builder.tag != null) {
            request.tag(builder.tag);
        }
        OkHttpClient client = builder.client != null ? builder.client : new OkHttpClient();
        call = client.newCall(request.build());
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                deliverError(listener, new ANError("connectionError", null, e));
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        deliverError(listener, new ANError("responseFromServerError", response, null));
                        return;
                    }
                    writeBody(response.body());
                    deliver(listener::onDownloadComplete);
                } catch (IOException e) {
                    deliverError(listener, new ANError("connectionError", response, e));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void writeBody(ResponseBody body) throws IOException {
        File dir = new File(builder.dirPath);
        dir.mkdirs();
        final long total = body.contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(new File(dir, builder.fileName))) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (cancelled) throw new IOException("cancelled");
                out.write(buffer, 0, n);
                done += n;
                final long bytes = done;
                deliver(() -> {
                    DownloadProgressListener l = progressListener;
                    if (l != null) l.onProgress(bytes, total);
                });
            }
        }
    }

    private void deliverError(DownloadListener listener, ANError error) {
        deliver(() -> listener.onError(error));
    }

    private void deliver(Runnable r) {
        mainHandler.post(() -> {
            // Once cancel has run, nothing reaches the listener, not even an error; the library
            // instead delivers onError with a cancellation detail.
            if (!cancelled) r.run();
        });
    }

    /**
     * forceCancel is ignored and every call cancels; in the library, a non-forced cancel is
     * refused once progress passes the threshold set for cancelling.
     */
    public void cancel(boolean forceCancel) {
        cancelled = true;
        if (call != null) call.cancel();
    }

    public void destroy() {
        progressListener = null;
    }

    public static class DownloadBuilder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private final Map<String, String> headers = new LinkedHashMap<>();
        private Object tag;
        private OkHttpClient client;
        private boolean noCache;
        private Priority priority = Priority.MEDIUM;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public DownloadBuilder doNotCacheResponse() {
            this.noCache = true;
            return this;
        }

        /**
         * The priority is kept but never read, and every request goes straight to OkHttp; the
         * library orders its queue by it.
         */
        public DownloadBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public DownloadBuilder addHeaders(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
