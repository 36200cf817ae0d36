/*
 * Reads and writes notification settings kept in the "notification" child object of the options
 * JSON. These cover a master switch, lock-screen display, forecast, landscape notifications, the
 * theme, and per-kind switches in the nested "rain", "temperature" and "temperature_leap" objects.
 * Getters fetch with write=false and pass their own defaults, mostly true. Setters fetch with
 * write=true, which already invalidates the options, then put the value and invalidate again.
 * getTheme adjusts the stored theme on certain device makers, and isEnableForecast derives its
 * default from the subscription status.
 */
package yo.host.options;

import android.os.Build;

import org.json.JSONObject;

import app.core.DisplayInfo;
import app.jsonload.JsonUtil;
import yo.host.YoHost;
import yo.host.migration2.SubscriptionStatus;
import yo.lib.model.repository.Options;
import rs.lib.core.Debug2;

public class NotificationOptions {
    public static String getTheme() {
        JSONObject json = getNotificationJson(false);
        // True on Xiaomi devices running a release below Android P (API 28).
        boolean problemSamsung = DisplayInfo.isXiaomi && Build.VERSION.SDK_INT < Build.VERSION_CODES.P;
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // The maker check matches a substring of the lowercased manufacturer. Huawei counts only
        // when the model text contains neither "Nexus" nor "Y", and this model check is
        // case-sensitive. For example, maker "HUAWEI" with a model containing "Nexus" is not
        // flagged.
        boolean problemHuawei = (manufacturer.indexOf("Huawei".toLowerCase()) != -1) && (Build.MODEL.indexOf("Nexus") == -1) && (Build.MODEL.indexOf("Y") == -1);
        // Letv, Coolpad, asus, LeMobile and nubia devices are flagged whatever the model.
        boolean problem = problemSamsung || problemHuawei
                || manufacturer.indexOf("Letv".toLowerCase()) != -1
                || manufacturer.indexOf("Coolpad".toLowerCase()) != -1
                || manufacturer.indexOf("asus".toLowerCase()) != -1
                || manufacturer.indexOf("LeMobile".toLowerCase()) != -1
                || manufacturer.indexOf("nubia".toLowerCase()) != -1;
        // With nothing stored the theme is "default". Only that value, compared ignoring case, can
        // be replaced below; any other stored theme is returned unchanged even on flagged devices.
        String theme = JsonUtil.getStringOrDefault(json, "theme", "default");
        // On the listed devices the default theme is replaced with the day theme
        if (problem &&  "default".equalsIgnoreCase(theme))
        {
            theme = "day";
        }
        return theme;
    }

    public static boolean isEnableForecast() {
        SubscriptionStatus subscriptionStatus = YoHost.getInstance().getModel().getSubscriptionStatus();
        // && binds tighter than ||, so the default is true in debug builds, or when the
        // subscription is inactive and still in its trial period. For example, an inactive
        // subscription past its trial outside debug gives false. A stored value overrides this
        // default.
        boolean defaultValue = subscriptionStatus.isInactive() && subscriptionStatus.isInTrialPeriod() || Debug2.isDebug;
        return JsonUtil.getBoolean(getNotificationJson(false), "enableForecast", defaultValue);
    }

    public static boolean isEnableLandscapeNotifications() {
        return JsonUtil.getBoolean(getNotificationJson(false), "enableLandscapeNotifications", /* defaultValue */ true);
    }

    public static boolean isEnable() {
        return JsonUtil.getBoolean(getNotificationJson(false), "enable", /* defaultValue */ true);
    }

    public static boolean isRainEnabled() {
        JSONObject json = getNotificationJson(false);
        // Read without the create flag that setRainEnabled passes, so reading does not add the
        // "rain" object.
        JSONObject rainJson = JsonUtil.getObject(json, "rain");
        return JsonUtil.getBoolean(rainJson, "enabled", /* defaultValue */ true);
    }

    public static boolean isTemperatureEnabled() {
        JSONObject json = getNotificationJson(false);
        JSONObject temperatureJson = JsonUtil.getObject(json, "temperature");
        return JsonUtil.getBoolean(temperatureJson, "enabled", /* defaultValue */ true);
    }

    public static void setTemperatureEnabled(boolean yes) {
        JSONObject json = getNotificationJson(true);
        // Passing true creates the nested "temperature" object on first write, as setRainEnabled
        // and setTemperatureLeapEnabled do for theirs.
        JSONObject temperatureJson = JsonUtil.getObject(json, "temperature", true);
        JsonUtil.putBoolean(temperatureJson, "enabled", yes);
        Options.getWrite().invalidate();
    }
    public static void setTemperatureLeapEnabled(boolean yes) {
        JSONObject json = getNotificationJson(true);
        JSONObject temperatureJson = JsonUtil.getObject(json, "temperature_leap", true);
        JsonUtil.putBoolean(temperatureJson, "enabled", yes);
        Options.getWrite().invalidate();
    }
    public static void setEnableLandscapeNotifications(boolean value) {
        JsonUtil.putBoolean(getNotificationJson(true), "enableLandscapeNotifications", value);
        Options.getWrite().invalidate();
    }
    public static void setEnable(boolean yes) {
        JsonUtil.putBoolean(getNotificationJson(true), "enable", yes);
        Options.getWrite().invalidate();
    }
    public static void setRainEnabled(boolean yes) {
        JSONObject json = getNotificationJson(true);
        JSONObject rainJson = JsonUtil.getObject(json, "rain", true);
        JsonUtil.putBoolean(rainJson, "enabled", yes);
        Options.getWrite().invalidate();
    }
    public static void setEnableOnLockScreen(boolean enableOnLockScreen) {
        JsonUtil.putBoolean(getNotificationJson(true), "enableOnLockScreen",  enableOnLockScreen);
        Options.getWrite().invalidate();
    }

    public static boolean isTemperatureLeapEnabled() {
        JSONObject json = getNotificationJson(false);
        JSONObject temperatureJson = JsonUtil.getObject(json, "temperature_leap");
        return JsonUtil.getBoolean(temperatureJson, "enabled", /* defaultValue */true);
    }

    public static boolean isEnableOnLockScreen() {
        return JsonUtil.getBoolean(getNotificationJson(false), "enableOnLockScreen", /* defaultValue */ true);
    }
    public static void setEnableForecast(boolean yes) {
        JSONObject json = getNotificationJson(true);
        JsonUtil.putBoolean(json, "enableForecast", yes);
        Options.getWrite().invalidate();
    }
    public static void setTheme(String theme) {
        JSONObject json = getNotificationJson(true);
        JsonUtil.putString(json, "theme", theme);
        Options.getWrite().invalidate();
    }

    private static JSONObject getNotificationJson(boolean write) {
        JSONObject json = JsonUtil.getObject(Options.geti(write).getJson(), "notification", write);
        // Write-mode fetches invalidate here, so each setter invalidates the options twice.
        if (write) {
            Options.getWrite().invalidate();
        }
        return json;
    }

}
