/*
 * The contract that Analytics2 forwards events, user properties and screen tracking to.
 */
package rs.lib.core;

import android.app.Activity;

import java.util.Map;

public interface AnalyticsService {
    void trackScreen(Activity activity, String name);

    void setUserProperty(String key, String value);

    void trackEvent(String name, Map<String, String> params);
}
