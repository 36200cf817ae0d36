/*
 * Fetches the landscape showcase from the server through a Retrofit ShowcaseWebService, built on
 * the landscape server's /api/ base with Gson conversion and a shared OkHttp client.
 * requestShowcase reads the raw body so it can return the JSON text alongside its parsed
 * ServerShowcaseInfo. requestShowcaseVersion asks only for version data and lets Gson parse it.
 * Both calls run synchronously on the calling thread, skip the network when internet access is
 * locked or no connection exists, and return null on failure. A mock flag makes both answer from a
 * bundled asset.
 */
package yo.lib.model.landscape.api.showcase;

import android.content.Context;

import com.google.android.gms.common.util.IOUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import okhttp3.ResponseBody;

import app.core.DebugLog;
import app.core.SystemContext;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rs.lib.core.ErrorLogger;
import rs.lib.mp.net.HttpClientHolder;
import rs.lib.mp.net.InternetAccessState;
import rs.lib.util.CoreUtils;

import yo.lib.model.landscape.api.showcase.model.ServerShowcaseInfo;
import yo.lib.model.server.LandscapeServer;

public class ShowcaseWebClient {
    public static final String LOG_TAG = "ShowcaseWebClient";
    private final ShowcaseWebService myShowcaseWebService;
    /**
     * Application context taken at construction, used only to open the bundled mock asset.
     */
    private Context myContext = SystemContext.getInstance().getContext();
    /**
     * When true, both request methods answer from the bundled asset instead of the server.
     */
    private boolean myTestIsUsingMock = false;

    public ShowcaseWebClient() {
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(LandscapeServer.serverUrl + "/api/");
        builder.addConverterFactory(GsonConverterFactory.create());
        builder.client(HttpClientHolder.getClient());
        this.myShowcaseWebService = builder.build().create(ShowcaseWebService.class);
    }

    /**
     * Reads showcase/showcase.json from the app assets and parses it; returns null if the asset
     * cannot be read.
     */
    private ShowcaseResponseWrapper buildMockShowcase() {
        try {
            byte[] data = IOUtils.toByteArray(this.myContext.getAssets().open("showcase/showcase.json"));
            String showcaseString = new String(data);
            return new ShowcaseResponseWrapper(showcaseString, new Gson().fromJson(showcaseString, ServerShowcaseInfo.class));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes the body as UTF-8 and keeps that text with its parse. A null parse, which Gson gives
     * for an empty body, is logged together with the text and raised as an IOException.
     */
    private ShowcaseResponseWrapper buildShowcaseWrapper(ResponseBody responseBody) throws IOException {
        byte[] bytes = responseBody.bytes();
        String str = new String(bytes, "utf-8");
        ServerShowcaseInfo serverShowcaseInfo = new Gson().fromJson(str, ServerShowcaseInfo.class);
        CoreUtils.assertNotNull(serverShowcaseInfo, "Showcase null");
        if (serverShowcaseInfo != null) {
            return new ShowcaseResponseWrapper(str, serverShowcaseInfo);
        }
        ErrorLogger.instance.setStringKey("showcaseString", str);
        ErrorLogger.instance.recordException(new IllegalStateException("Showcase null"));
        throw new IOException("Showcase null");
    }

    /**
     * Returns null rather than throwing on every failure: locked internet, no network, a non-2xx
     * status, a missing body, malformed JSON, I/O errors and SecurityException.
     */
    public ShowcaseResponseWrapper requestShowcase() {
        Call<ResponseBody> showcase = this.myShowcaseWebService.getShowcase();
        // The request URL is logged before the mock check, so it appears even when the mock
        // answers.
        DebugLog.logDebugFormat(LOG_TAG, "requestShowcase: %s", showcase.request().url());
        if (this.myTestIsUsingMock) {
            return buildMockShowcase();
        }
        if (InternetAccessState.isInternetAccessLocked()) {
            DebugLog.logDebug(LOG_TAG, "requestShowcase: InternetAccessLock");
            return null;
        } else if (!SystemContext.getInstance().isNetworkConnected()) {
            DebugLog.logDebug(LOG_TAG, "requestShowcase: NOT connected");
            return null;
        } else {
            try {
                Response<ResponseBody> execute = showcase.execute();
                DebugLog.logDebugFormat(LOG_TAG, "requestShowcase: resp code=%d", Integer.valueOf(execute.code()));
                // A non-successful status falls out of the try and reaches the final return null.
                if (execute.isSuccessful()) {
                    DebugLog.logDebug(LOG_TAG, "requestShowcase: resp body");
                    ResponseBody body = execute.body();
                    if (body == null) {
                        return null;
                    }
                    return buildShowcaseWrapper(body);
                }
            } catch (JsonSyntaxException e) {
                DebugLog.logDebug(LOG_TAG, "requestShowcase: NON-json response body");
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                DebugLog.logException(e);
            }
            return null;
        }
    }

    /**
     * Same gating and null-on-failure rules as requestShowcase, but Gson parses the response
     * directly, so no raw text is kept.
     */
    public ServerShowcaseInfo requestShowcaseVersion() {
        Call<ServerShowcaseInfo> showcase = this.myShowcaseWebService.getShowcase(true);
        DebugLog.logDebugFormat(LOG_TAG, "requestShowcaseVersion: %s", showcase.request().url());
        if (this.myTestIsUsingMock) {
            return buildMockShowcase().getServerShowcase();
        }
        if (InternetAccessState.isInternetAccessLocked()) {
            DebugLog.logDebug(LOG_TAG, "requestShowcaseVersion: InternetAccessLock");
            return null;
        } else if (!SystemContext.getInstance().isNetworkConnected()) {
            DebugLog.logDebug(LOG_TAG, "requestShowcaseVersion: NOT connected");
            return null;
        } else {
            try {
                Response<ServerShowcaseInfo> execute = showcase.execute();
                DebugLog.logDebugFormat(LOG_TAG, "requestShowcaseVersion: resp code=%d", Integer.valueOf(execute.code()));
                if (execute.isSuccessful()) {
                    // May still be null if the successful response carried no body.
                    return execute.body();
                }
            } catch (JsonSyntaxException e) {
                DebugLog.logDebug(LOG_TAG, "requestShowcaseVersion: NON-json response body");
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                DebugLog.logException(e);
            }
            return null;
        }
    }
}
