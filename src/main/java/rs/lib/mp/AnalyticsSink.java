/*
 * The host implements only logEvent and setCurrentScreen; the default trackEvent and trackScreen
 * route the AnalyticsService calls to them.
 */
package rs.lib.mp;

import android.app.Activity;

import java.util.Map;

import rs.lib.core.AnalyticsService;

/**
 * The analytics service as the host writes it; installed with Analytics2.initialize as the
 * AnalyticsService it is.
 */
public interface AnalyticsSink extends AnalyticsService {

    void logEvent(String name, Map<String, String> params);

    void setCurrentScreen(Activity activity, String screenName);

    default void logEvent(String name) {
        // An event with no parameters passes params as null, so implementations must accept a null
        // map.
        logEvent(name, null);
    }

    @Override
    default void trackEvent(String name, Map<String, String> params) {
        logEvent(name, params);
    }

    @Override
    default void trackScreen(Activity activity, String name) {
        setCurrentScreen(activity, name);
    }
}
