/*
 * Builds a Retrofit service for the radar API on the shared OkHttp client, with a JSON converter
 * that ignores unknown keys, and runs each call synchronously on the calling thread. Login returns
 * the parsed token body, and capabilities come from an installed cache when one is set. Tiles
 * return raw bytes; a 400 response maps to an empty array and other failures to null.
 */
package app.map.foreca;

import java.io.IOException;

import kotlin.Unit;
import kotlin.text.Charsets;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.Retrofit;

import com.jakewharton.retrofit2.converter.kotlinx.serialization.KotlinSerializationConverterFactory;

import app.map.log.AppLogger;
import rs.lib.core.ErrorLogger;
import rs.lib.mp.net.HttpClientHolder;
import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

public final class ForecaWebClient {
    private CapabilitiesProvider capabilitiesCache;
    private ForecaWebService webService;

    /**
     * Fails fast with IllegalStateException if the media type can't be parsed or no shared HTTP
     * client is available; Retrofit itself validates baseUrl.
     */
    public ForecaWebClient(String baseUrl) {
        MediaType contentType = MediaType.parse("application/json");
        if (contentType == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(baseUrl);
        // ignoreUnknownKeys lets responses carry fields the model classes don't declare without
        // failing parsing.
        builder.addConverterFactory(KotlinSerializationConverterFactory.create(JsonKt.Json(Json.Default, json -> {
            json.setIgnoreUnknownKeys(true);
            return Unit.INSTANCE;
        }), contentType));
        OkHttpClient client = HttpClientHolder.getClient();
        if (client == null) {
            throw new IllegalStateException("Required value was null.");
        }
        builder.client(client);
        this.webService = builder.build().create(ForecaWebService.class);
    }

    /**
     * Returns the body even on a non-success status, where Retrofit gives null; the session treats
     * null as a failed login.
     */
    public final AuthenticationData authenticate(String login, String password) throws IOException {
        retrofit2.Call<AuthenticationData> call = this.webService.authenticate(login, password);
        if (call == null) {
            throw new IllegalStateException("Required value was null.");
        }
        Response<AuthenticationData> response = call.execute();
        AppLogger.debug("ForecaRetrofitWebClient", "authenticate: resp code=" + response.code());
        return response.body();
    }

    /**
     * When a cache provider is set, the network is skipped and the auth header is unused.
     */
    public final CapabilitiesData getCapabilities(String authHeader) throws IOException {
        CapabilitiesProvider capabilitiesProvider = this.capabilitiesCache;
        if (capabilitiesProvider != null) {
            return capabilitiesProvider != null ? capabilitiesProvider.getCapabilities() : null;
        }
        retrofit2.Call<CapabilitiesData> call = this.webService.getCapabilities(authHeader);
        if (call == null) {
            throw new IllegalStateException("Required value was null.");
        }
        AppLogger.debug("ForecaRetrofitWebClient", "getCapabilities: " + call.request().url());
        Response<CapabilitiesData> response = call.execute();
        AppLogger.debug("ForecaRetrofitWebClient", "getCapabilities: resp code=" + response.code());
        return response.body();
    }

    public final byte[] getTile(int z, int x, int y, String requestTimeString, int id, String authHeaderValue) throws IOException {
        retrofit2.Call<ResponseBody> call = this.webService.getTile(z, x, y, requestTimeString, id, authHeaderValue);
        if (call == null) {
            throw new IllegalStateException("Required value was null.");
        }
        AppLogger.debug("YoRadar::ForecaWebClient", "getTile: " + call.request().url());
        Response<ResponseBody> response = call.execute();
        String tileInfo = "x=" + x + ", y=" + y + ", z=" + z + ", id=" + id + "  " + requestTimeString;
        AppLogger.debug("YoRadar::ForecaWebClient", "getTile: resp code=" + response.code() + " for " + tileInfo);
        ResponseBody body = response.body();
        // Success needs both a 2xx status and a body; body.bytes() reads the whole streamed body
        // into memory.
        if (response.isSuccessful() && body != null) {
            return body.bytes();
        }
        // A 400 yields an empty array rather than null, which sets it apart from other failures,
        // since those return null.
        if (response.code() == 400) {
            Request request = call.request();
            return handleTileErrorResponse(request, response);
        }
        Object errorBody = response.errorBody();
        AppLogger.debug("YoRadar::ForecaWebClient", "getTile: error=" + String.valueOf(errorBody == null ? "" : errorBody));
        return null;
    }

    /**
     * Every path returns an empty array; the error body is read only so that responses containing
     * "Invalid date format" are reported to the error logger along with the request URL.
     */
    private final byte[] handleTileErrorResponse(Request request, Response<ResponseBody> response) throws IOException {
        if (response.code() == 400) {
            ResponseBody responseBody = response.errorBody();
            if (responseBody != null) {
                byte[] bytes = responseBody.bytes();
                String stringResponse = bytesToString(bytes);
                if (stringResponse == null || !stringResponse.contains("Invalid date format")) {
                    return new byte[0];
                } else {
                    AppLogger.error("ForecaRetrofitWebClient", "handleTileErrorResponse: url=" + request.url() + ", " + stringResponse);
                    ErrorLogger.instance.report(new IllegalArgumentException(stringResponse));
                    return new byte[0];
                }
            }
        }
        return new byte[0];
    }

    /**
     * Any exception during decoding gives null, which the caller handles like a message that
     * doesn't match.
     */
    private final String bytesToString(byte[] bytes) {
        try {
            return new String(bytes, Charsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Once set, getCapabilities answers from this provider; null restores network fetches.
     */
    public final void setCapabilitiesCache(CapabilitiesProvider capabilitiesProvider) {
        this.capabilitiesCache = capabilitiesProvider;
    }
}
