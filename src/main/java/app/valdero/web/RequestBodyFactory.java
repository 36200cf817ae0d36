/*
 * Null-checks a media type and an input stream and wraps them in an InputStreamRequestBody, which
 * takes ownership of the stream and closes it once written.
 */
package app.valdero.web;

import java.io.InputStream;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public final class RequestBodyFactory {
    public final RequestBody create(MediaType mediaType, InputStream inputStream) {
        Intrinsics.checkParameterIsNotNull(mediaType, "mediaType");
        Intrinsics.checkParameterIsNotNull(inputStream, "inputStream");
        return new InputStreamRequestBody(mediaType, inputStream);
    }

}
