package app.map.foreca;

import java.io.IOException;

import kotlin.d0.n_2;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonConfiguration;

import l.a0;
import l.d0;
import l.v;
import l.x;

import retrofit2.q;
import retrofit2.r;

import app.map.log.AppLogger;
import rs.lib.mp.ErrorLogger;
import rs.lib.mp.net.HttpClientHolder;
import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

public final class ForecaWebClient {
    private CapabilitiesProvider capabilitiesCache;
    private ForecaWebService webService;

    /**
     * Builds the Retrofit service with a JSON converter and the shared HTTP client; a missing
     * client throws at construction.
     */
    public ForecaWebClient(String baseUrl) {
        v contentType = v.b("application/json");
        if (contentType == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        r.b builder = new r.b();
        builder.a(baseUrl);
        builder.a(e.b.a.a.a.a.c.a(new Json(new JsonConfiguration(false, true, false, false, false, false, false, null, false, null, null, 2045, null), null, 2, null), contentType));
        x client = HttpClientHolder.getClient();
        if (client == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        builder.a(client);
        Object service = builder.a().a(ForecaWebService.class);
        this.webService = (ForecaWebService) service;
    }

    public final AuthenticationData authenticate(String login, String password) throws IOException {
        retrofit2.b<AuthenticationData> call = this.webService.authenticate(login, password);
        if (call == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        q<AuthenticationData> response = call.execute();
        AppLogger.debug("ForecaRetrofitWebClient", "authenticate: resp code=" + response.b());
        return (AuthenticationData) response.a();
    }

    /**
     * When a cache provider is set it answers without any network call, and the header is unused.
     */
    public final CapabilitiesData getCapabilities(String authHeader) throws IOException {
        CapabilitiesProvider capabilitiesProvider = this.capabilitiesCache;
        if (capabilitiesProvider != null) {
            return capabilitiesProvider != null ? capabilitiesProvider.getCapabilities() : null;
        }
        retrofit2.b<CapabilitiesData> call = this.webService.getCapabilities(authHeader);
        if (call == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        AppLogger.debug("ForecaRetrofitWebClient", "getCapabilities: " + call.a().g());
        q<CapabilitiesData> response = call.execute();
        AppLogger.debug("ForecaRetrofitWebClient", "getCapabilities: resp code=" + response.b());
        return (CapabilitiesData) response.a();
    }

    /**
     * Returns tile bytes on success, an empty array on HTTP 400, and null on any other failure.
     */
    public final byte[] getTile(int z, int x, int y, String requestTimeString, int id, String authHeaderValue) throws IOException {
        retrofit2.b<d0> call = this.webService.getTile(z, x, y, requestTimeString, id, authHeaderValue);
        if (call == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        AppLogger.debug("YoRadar::ForecaWebClient", "getTile: " + call.a().g());
        q<d0> response = call.execute();
        String tileInfo = "x=" + x + ", y=" + y + ", z=" + z + ", id=" + id + "  " + requestTimeString;
        AppLogger.debug("YoRadar::ForecaWebClient", "getTile: resp code=" + response.b() + " for " + tileInfo);
        d0 body = response.a();
        if (response.d() && body != null) {
            return body.b();
        }
        if (response.b() == 400) {
            a0 request = call.a();
            return handleTileErrorResponse(request, response);
        }
        Object errorBody = response.c();
        // A null error body is logged as an empty string.
        AppLogger.debug("YoRadar::ForecaWebClient", "getTile: error=" + String.valueOf(errorBody == null ? "" : errorBody));
        return null;
    }

    /**
     * Always returns an empty array; only a 400 body mentioning an invalid date format is also
     * logged and reported.
     */
    private final byte[] handleTileErrorResponse(a0 requestString, q<d0> response) throws IOException {
        if (response.b() == 400) {
            d0 responceBody = response.c();
            if (responceBody != null) {
                byte[] bytes = responceBody.b();
                String stringResponse = bytesToString(bytes);
                if (stringResponse == null || !n_2.a((CharSequence) stringResponse, (CharSequence) "Invalid date format", false, 2, (Object) null)) {
                    return new byte[0];
                } else {
                    AppLogger.instance.error("ForecaRetrofitWebClient", "handleTileErrorResponse: url=" + requestString.g() + ", " + stringResponse);
                    ErrorLogger.instance.report(new IllegalArgumentException(stringResponse));
                    return new byte[0];
                }
            }
        }
        return new byte[0];
    }

    /**
     * Any failure while decoding yields null, which the caller treats as an ordinary 400.
     */
    private final String bytesToString(byte[] bytes) {
        try {
            return new String(bytes, kotlin.d0.c.a);
        } catch (Exception e) {
            return null;
        }
    }

    public final void setCapabilitiesCache(CapabilitiesProvider capabilitiesProvider) {
        this.capabilitiesCache = capabilitiesProvider;
    }
}
