/*
 * Static wrapper that sends every call on to Analytics2.trackEvent; trackEvent, sendEvent and
 * event are aliases of logEvent.
 */
package rs.lib.mp;

import java.util.Collections;
import java.util.Map;

import rs.lib.core.Analytics2;

/**
 * Static front of the analytics service that the host installs with Analytics2.initialize:
 * events by name, with parameters, or with one value sent as the parameter "value".
 */
public final class Analytics {

    private Analytics() {
    }

    public static void logEvent(String name, Map<String, String> params) {
        Analytics2.trackEvent(name, params);
    }

    public static void logEvent(String name, String value) {
        // singletonMap gives an immutable map with one entry, so the service cannot change the
        // parameters.
        logEvent(name, Collections.singletonMap("value", value));
    }

    public static void trackEvent(String name, Map<String, String> params) {
        logEvent(name, params);
    }

    public static void trackEvent(String name, String value) {
        logEvent(name, value);
    }

    public static void sendEvent(String name, Map<String, String> params) {
        logEvent(name, params);
    }

    public static void event(String name) {
        // The cast picks the Map overload, because a bare null matches both logEvent overloads and
        // would not compile. The event goes out with null parameters.
        logEvent(name, (Map<String, String>) null);
    }
}
