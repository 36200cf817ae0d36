/*
 * Holds one shared key string, "action", as a mutable static field.
 */
package app.core;

public class AnalyticsKeys {

    public static String ACTION_KEY = "action";

}
