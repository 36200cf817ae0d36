/*
 * Performs a blocking HTTP GET through the shared client from HttpClientHolder and returns the
 * response body as a stream. It returns null when internet access is locked, when the URI is not a
 * valid URL, when the server answers with a non-success code, or when an IOException occurs. On
 * success the response stays open, and the caller owns the returned stream and must close it.
 */
package app.net;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.core.DebugLog;

import rs.lib.mp.net.HttpClientHolder;
import rs.lib.mp.net.InternetAccessState;

public class OkHttpUtil {

    public static InputStream openStream(Uri uri) {

        log("fromOKHttp: uri=%s", uri);
        try {
            OkHttpClient myClient = HttpClientHolder.getClient();
            URL url = new URL(uri.toString());
            Request.Builder b = new Request.Builder();
            b.url(url);
            Request request = b.build();
            // Checked after the request is built but before any network call, so a locked state
            // costs no I/O.
            if (InternetAccessState.isInternetAccessLocked()) {
                return null;
            }
            Response response = null;
            response = myClient.newCall(request).execute();

            if (null == response) {
                log("fromOKHttp: response null");
                return null;
            }

            if (!response.isSuccessful()) {
                log("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
                response.close();
                return null;
            }

            InputStream is = response.body().byteStream();
            return is;
        } catch (MalformedURLException e) {
            DebugLog.logThrowable(e);
        } catch (IOException e) {
            DebugLog.logThrowable(e);
        }
        return null;
    }

    private static void log(String message, Object... args) {
        DebugLog.logInfo(String.format("OkHttpUtil: " + message, args));
    }
}
