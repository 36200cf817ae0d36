/*
 * Wraps the radar web client with token handling: capabilities and tile requests reuse the cached
 * access token while its age is below its lifetime, and otherwise log in first with the stored
 * credentials. A new token is stored with a local timestamp and a ready Authorization header
 * value. Each client call that returns records an analytics event. Most failures are logged and
 * become null or false, but serialization errors are rethrown in debug builds.
 */
package app.map.foreca;

import java.io.IOException;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.serialization.SerializationException;

import app.map.Credentials;
import app.map.log.AppLogger;
import app.map.time.CalendarHolder;
import rs.lib.mp.Analytics;
import rs.lib.mp.Clock;
import rs.lib.core.Debug2;
import rs.lib.core.Log2;
import rs.lib.mp.time.DateFormat2;
import rs.lib.mp.time.NativeCalendar;
import rs.weather.radar.foreca.model.AuthenticationData;
import rs.weather.radar.foreca.model.CapabilitiesData;

public final class ForecaSession {
    /**
     * Null before the first login and after authenticate discards a stale token.
     */
    private AuthenticationData authData;
    private final ForecaWebClient webClient;

    public ForecaSession(ForecaWebClient webClient) {
        this.webClient = webClient;
    }

    /**
     * Age is in whole seconds by integer division: with expiresIn 3600, a token stored 3599.9 s
     * ago gives 3599 and is valid, while one stored 3600 s ago gives 3600 and is not.
     */
    private final boolean isAuthValid() {
        AuthenticationData authenticationData = this.authData;
        // token age in seconds against its lifetime
        if (authenticationData == null || (Clock.currentTimeMillis() - authenticationData.timestamp) / 1000 >= authenticationData.expiresIn) {
            return false;
        }
        return true;
    }

    public final CapabilitiesData getCapabilities() {
        try {
            return fetchCapabilities();
        } catch (SerializationException e) {
            if (Debug2.isDebug) {
                throw new IllegalStateException(e);
            }
            Log2.error(e);
        } catch (Exception e) {
            Log2.error(e);
        }
        return null;
    }

    /**
     * Synchronized so concurrent callers log in one at a time; a later caller finds the fresh
     * token through the validity check inside authenticate and reuses it.
     */
    public final synchronized boolean ensureAuthenticated() {
        try {
            return authenticate();
        } catch (SerializationException e) {
            if (Debug2.isDebug) {
                throw new IllegalStateException(e);
            }
            Log2.error(e);
        } catch (Exception e) {
            Log2.error(e);
        }
        return false;
    }

    private final CapabilitiesData fetchCapabilities() throws IOException {
        // An existing token is used while it is unexpired; otherwise authenticate() is
        // triggered.
        if (isAuthValid() || ensureAuthenticated()) {
            AuthenticationData authenticationData = this.authData;
            if (authenticationData != null) {
                String authHeaderValue = authenticationData.authHeaderValue;
                if (authHeaderValue != null) {
                    // Returns null when no token could be obtained or the token has no header
                    // value; the analytics event is logged only after the client call returns.
                    CapabilitiesData capabilities = this.webClient.getCapabilities(authHeaderValue);
                    logAction("caps");
                    return capabilities;
                }
            }
        }
        return null;
    }

    /**
     * Clears the old token before logging in, so a failed login leaves no token and later calls
     * try again. A missing login or password throws, which ensureAuthenticated logs and turns into
     * false.
     */
    private final boolean authenticate() throws IOException {
        if (this.authData != null && isAuthValid()) {
            return true;
        }
        this.authData = null;
        ForecaWebClient forecaWebClient = this.webClient;
        String login = Credentials.INSTANCE.getLogin();
        if (login != null) {
            String password = Credentials.INSTANCE.getPassword();
            if (password != null) {
                AuthenticationData newAuthData = forecaWebClient.authenticate(login, password);
                logAction("auth");
                AppLogger.info("YoRadar::ForecaWebClient", "authenticate: success=" + (newAuthData != null));
                if (newAuthData != null) {
                    newAuthData.timestamp = Clock.currentTimeMillis();
                    // Expiry counts from this local receipt time, and the header value is built
                    // once for reuse; for example, token abc gives "Bearer abc".
                    newAuthData.authHeaderValue = "Bearer " + newAuthData.accessToken;
                    this.authData = newAuthData;
                    return true;
                }
                return false;
            }
            throw new IllegalStateException("Required value was null.");
        }
        throw new IllegalStateException("Required value was null.");
    }

    /**
     * The request time is formatted with the shared calendar and given a Z suffix for the request
     * path. Client errors are logged and give null, but a null formatted time throws out of this
     * method.
     */
    public final byte[] getTile(int x, int y, int z, int id, long time) {
        String authHeaderValue;
        if (isAuthValid() || ensureAuthenticated()) {
            NativeCalendar calendar = (NativeCalendar) CalendarHolder.instance.getCalendar().get();
            calendar.setTimeInMillis(time);
            StringBuilder sb = new StringBuilder();
            String formatted = DateFormat2.INSTANCE.formatDateTime(calendar);
            if (formatted != null) {
                String timeString = sb.append(formatted).append("Z").toString();
                AuthenticationData authenticationData = this.authData;
                if (authenticationData == null || (authHeaderValue = authenticationData.authHeaderValue) == null) {
                    return null;
                }
                try {
                    byte[] responseBytes = this.webClient.getTile(z, x, y, timeString, id, authHeaderValue);
                    logAction("tile");
                    return responseBytes;
                } catch (Exception e) {
                    Log2.error(e);
                }
            } else {
                throw new IllegalStateException("Required value was null.");
            }
        }
        return null;
    }

    /**
     * Records every action under one analytics event name, with the action value separating auth,
     * capabilities and tile calls.
     */
    private final void logAction(String action) {
        Analytics.logEvent("radar_foreca", MapsKt.mapOf(TuplesKt.to("action", action)));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    static {
        new Companion(null);
    }
}
