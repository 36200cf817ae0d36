/*
 * Sends a bitmap to a prediction server as a JPEG POST and decodes the reply as a bitmap. Every
 * failure returns null instead of propagating: a failed compression, a non-success status, an
 * undecodable reply or a thrown exception. The call blocks on execute, so Android requires it to
 * run off the main thread.
 */
package app.valdero.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.core.DebugLog;

import rs.lib.util.CoreUtils;

/**
 * Суть - отпралять изображение на сервер, получать его оттуда.
 */
public final class PredictionService {

    public final Bitmap predict(Bitmap bitmap) {
        Intrinsics.checkParameterIsNotNull(bitmap, "bitmap");

        DebugLog.logDebugFormatIfEnabled("ValdeRoWebService", "predict", new Object[0]);

        // setup the client
        OkHttpClient client = new OkHttpClient();

        // configure the request
        MediaType mediaType = MediaType.parse("image/jpeg");
        if (mediaType == null) return null;
        Intrinsics.checkExpressionValueIsNotNull(mediaType, "MediaType.parse(\"image/jpeg\") ?: return null");

        // convert bitmap to input stream and write it to server
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 keeps the upload as close to the bitmap as JPEG allows. compress returns
        // false if encoding fails, which is asserted and then returned as null.
        boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        CoreUtils.assertTrue(ok, "Failed to  compress!");
        if (!ok) return null;

        byte[] imageBytes = baos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(imageBytes);
        RequestBodyFactory requestBodyFactory = new RequestBodyFactory();
        RequestBody body = requestBodyFactory.create(mediaType, bais);

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("http://api.example:1111/predict");
        requestBuilder.post(body);

        Request request = requestBuilder.build();

        try {
            Response response = client.newCall(request).execute();
            Intrinsics.checkExpressionValueIsNotNull(response, "response");
            // try-with-resources closes the response body on every return path, including the
            // early return for an unsuccessful status.
            try (ResponseBody responseBody = response.body()) {
                DebugLog.log("ValdeRoWebService", "predict: response ok=" + response.isSuccessful());
                if (!response.isSuccessful()) return null;
                Ref.ObjectRef<Bitmap> ref = new Ref.ObjectRef<>();
                // decodeStream returns null when the bytes are not an image, so even a successful
                // response can produce null.
                ref.element = BitmapFactory.decodeStream(responseBody != null ? responseBody.byteStream() : null);
                return ref.element;
            }
        } catch (Exception e) {
            DebugLog.logThrowable(e);
            return null;
        }
    }

}
