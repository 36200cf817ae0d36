/*
 * An OkHttp request body that streams an InputStream with a fixed media type.
 */
package app.valdero.web;

import java.io.IOException;
import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

import yo.lib.utils.IoUtils;

public final class InputStreamRequestBody extends RequestBody {
    final MediaType mediaType;
    final InputStream inputStream;

    InputStreamRequestBody(MediaType mediaType, InputStream inputStream) {
        this.mediaType = mediaType;
        this.inputStream = inputStream;
    }

    @Override
    public long contentLength() {
        // The length is whatever available() reports, or 0 if that throws; for a
        // ByteArrayInputStream it is the count of unread bytes.
        try {
            return inputStream.available();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Intrinsics.checkParameterIsNotNull(sink, "sink");
        try {
            // The stream is closed after the write even on failure, so the body can be sent only
            // once.
            sink.writeAll(Okio.source(inputStream));
        } finally {
            IoUtils.closeSilently(inputStream);
        }
    }

}
