/*
 * Reads and writes app-wide flags, counters, timestamps and grouped settings, mostly as keys in
 * the options JSON object returned by Options.geti(write).getJson(), and a few values in the
 * Android SharedPreferences from SystemContext. Each JSON write fetches the object with
 * write=true, puts the value and then calls Options.getWrite().invalidate(). Getters fetch with
 * write=false, and most pass their own default for a missing key. Timestamps are stored as text
 * made by DateUtil.formatDateTime and turned back into milliseconds by DateUtil.parseDateTime.
 * Guide, AppUpdateOptions and Wallpaper each keep their values in their own child object of the
 * options JSON.
 */
package yo.host.options;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import app.core.DebugLog;
import app.core.SystemContext;
import app.jsonload.JsonUtil;
import rs.lib.core.Debug2;
import rs.lib.mp.time.DateUtil;

import org.json.JSONObject;

import yo.lib.model.repository.Options;

public class GeneralOptions {
    /**
     * Each Guide keeps its show flag and timestamp in its own child object of the options JSON,
     * named by the key passed here.
     */
    public static Guide backgroundLocationGuide = new Guide("backgroundLocationDisabledGuide");
    public static Guide alarmNotificationGuide = new Guide("alarmNotificationDisabledGuide");
    public static Guide authoredLandscapesGuide = new Guide("authoredLandscapesAndroidQMigrationGuide");
    /**
     * Purge interval in ms: 10 s in development builds, one day (86,400,000 ms) in beta builds and
     * 30 days otherwise. The 30L makes the product a long, since 30 × 86,400,000 = 2,592,000,000
     * exceeds the int maximum of 2,147,483,647.
     */
    public static final long purgeIntervalMs = Debug2.isDevelopment?10 * 1000L:(Debug2.isBeta ? 86400000L : 30L * 86400000L);
    /**
     * The write flag goes straight to Options.geti, so setters pass true and getters pass false.
     * Either way the root options object is returned, and all plain keys of this class live in it.
     */
    private static JSONObject getOptionsJson(boolean write) {
        return Options.geti(write).getJson();
    }

    public static void markHudSwipedDown() {
        // Returns early when the flag is already true, so repeated calls neither rewrite the key
        // nor invalidate the options again. markHudSwipedUp, markPhotoLandscapeMade,
        // markLandscapeSelected and markSeen follow the same pattern.
        if (isHudSwipedDown()) return;
        JsonUtil.putBoolean(getOptionsJson(true), "wasHudSwipedDown", true);
        Options.getWrite().invalidate();
    }

    public static void markHudSwipedUp() {
        if (isHudSwipedUp()) return;
        JsonUtil.putBoolean(getOptionsJson(true), "wasHudSwipedUp", true);
        Options.getWrite().invalidate();
    }

    public static void markPhotoLandscapeMade() {
        if (isPhotoLandscapeMade()) return;
        JsonUtil.putBoolean(getOptionsJson(true), "photoLandscapeMade", true);
        Options.getWrite().invalidate();
    }

    public static void markPhotoLandscapesUpgradedForYoWindow() {
        JsonUtil.putBoolean(getOptionsJson(true), "werePhotoLandscapesUpgradedForYoWindow_2_4", true);
        Options.getWrite().invalidate();
    }

    public static void markLandscapeSelected() {
        if (isLandscapeSelected()) return;
        JsonUtil.putBoolean(getOptionsJson(true), "landscapeWasSelected", true);
        Options.getWrite().invalidate();
    }

    public static void markRateClicked() {
        // Stores the current time as formatted text. getRateClickedGmt parses it back, and both
        // isRatePromptDue and OfferOptions.isOfferDue read it.
        String text = DateUtil.formatDateTime(DateUtil.now());
        JsonUtil.putString(getOptionsJson(true), "rateClickedGmt", text);
        Options.getWrite().invalidate();
    }

    public static boolean isAnimatePhotoLandscapes() {
        // Photo landscapes are animated unless the key was set to false, since true is passed as
        // the default.
        return JsonUtil.getBoolean(getOptionsJson(false), "animatePhotoLandscapes", true);
    }

    public static boolean isLandscapeSelected() {
        return JsonUtil.getBoolean(getOptionsJson(false), "landscapeWasSelected", false);
    }

    public static boolean isHudSwipedDown() {
        return JsonUtil.getBoolean(getOptionsJson(false), "wasHudSwipedDown", false);
    }

    public static boolean isHudSwipedUp() {
        return JsonUtil.getBoolean(getOptionsJson(false), "wasHudSwipedUp", false);
    }

    public static boolean isLandscapeButtonTapped() {
        return JsonUtil.getBoolean(getOptionsJson(false), "landscapeButtonTapped", false);
    }
    public static boolean isPhotoLandscapeMade() {
        return JsonUtil.getBoolean(getOptionsJson(false), "photoLandscapeMade", false);
    }

    public static boolean isPhotoLandscapesUpgradedForYoWindow() {
        return JsonUtil.getBoolean(getOptionsJson(false), "werePhotoLandscapesUpgradedForYoWindow_2_4", false);
    }
    /**
     * True only when all four flags are set: the tutorial, the inspector tutorial and both HUD
     * swipe directions. The && chain stops at the first false flag.
     */
    public static boolean isOnboardingComplete() {
        return GeneralOptions.isTutorialComplete() && GeneralOptions.isTutorialInspectorComplete()
                && GeneralOptions.isHudSwipedDown() && GeneralOptions.isHudSwipedUp();
    }

    /**
     * The launch count lives in SharedPreferences, not in the options JSON. commit writes
     * synchronously, so the value is stored before this returns.
     */
    public static void setLaunchCount(long value) {
        SharedPreferences prefs = SystemContext.getInstance().getPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("launchCount", value);
        ed.commit();
    }

    public static void setNextFilesPurgeGmt(long value) {
        SharedPreferences prefs = SystemContext.getInstance().getPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        // Stored as formatted date text rather than as a long. apply writes in the background,
        // unlike the commit used for the launch count and the destroy timestamp.
        ed.putString("nextFilesPurgeGmt", DateUtil.formatDateTime(value));
        ed.apply();
    }

    public static void markSeen(String id) {
        if (isSeen(id)) return;
        // Each landscape id becomes its own boolean key inside the child object
        // "landscapesThatWereSelected".
        JsonUtil.putBoolean(getLandscapesSelectedJson(true), id, true);
        Options.getWrite().invalidate();
    }

    public static boolean isSeen(String id) {
        return JsonUtil.getBoolean(getLandscapesSelectedJson(false), id, false);
    }

    public static long getLandscapeButtonTapTimestamp() {
        // The text read here is rewritten by markLandscapeButtonTapped on every tap, not only the
        // first.
        return DateUtil.parseDateTime(JsonUtil.getString(getOptionsJson(false), "landscapeButtonTapTimestamp"));
    }
    public static void setParallaxEnabled(boolean value) {
        // Passing true creates the "parallax" child object when it is missing, so the first write
        // has an object to go into.
        JSONObject json = JsonUtil.getObject(getOptionsJson(true), "parallax", true);
        JsonUtil.putBoolean(json, "enabled", value);
        Options.getWrite().invalidate();
    }

    public static long getNextFilesPurgeGmt() {
        // Read from SharedPreferences with null as the fallback; this is the counterpart of
        // setNextFilesPurgeGmt.
        String value = SystemContext.getInstance().getPreferences().getString("nextFilesPurgeGmt", null);
        return DateUtil.parseDateTime(value);
    }
    public static void setShowExternalStorageAlert(boolean value) {
        JsonUtil.putBoolean(getOptionsJson(true), "showExternalStorageAlert", value);
        Options.getWrite().invalidate();
    }

    public static int getRadarTrialDaysLeft() {
        // Five days are reported until setRadarTrialDaysLeft stores a value.
        return JsonUtil.getIntOrDefault(getOptionsJson(false), "radarTrialDaysLeft", 5);
    }

    public static void setTutorialComplete(boolean value) {
        JsonUtil.putBoolean(getOptionsJson(true), "tutorialComplete", value);
        Options.getWrite().invalidate();
    }

    public static void setTutorialInspectorComplete(boolean value) {
        JsonUtil.putBoolean(getOptionsJson(true), "tutorialInspectorComplete", value);
        Options.getWrite().invalidate();
    }

    public static void setTutorialSwipeDownComplete(boolean value) {
        JsonUtil.putBoolean(getOptionsJson(true), "tutorialSwipeDownComplete", value);
        Options.getWrite().invalidate();
    }
    public static boolean isParallaxEnabled() {
        // Parallax counts as enabled unless "enabled" under "parallax" was set to false, because
        // true is the default passed below.
        JSONObject json = JsonUtil.getObject(getOptionsJson(false), "parallax");
        return JsonUtil.getBoolean(json, "enabled", true);
    }

    public static boolean isRatePromptDue() {
        // A rate-click time of 0 counts as never clicked, so no prompt is due. Otherwise the
        // prompt is due once more than one day (86,400,000 ms) has passed. For example, a click 25
        // hours ago gives 90,000,000 > 86,400,000, so the result is true.
        long ms = getRateClickedGmt();
        if (ms == 0) return false;
        return DateUtil.now() - ms > 86400000L;
    }

    public static boolean isShowExitConfirmation() {
        return JsonUtil.getBoolean(getOptionsJson(false), "showExitConfirmation", true);
    }

    public static boolean isShowExternalStorageAlert() {
        return JsonUtil.getBoolean(getOptionsJson(false), "showExternalStorageAlert", true);
    }

    public static boolean isShowUnlimitedVsFreeAlert() {
        return JsonUtil.getBoolean(getOptionsJson(false), "showUnlimitedVsFreeAlert", true);
    }

    public static boolean isSkipPsi() {
        return JsonUtil.getBoolean(getOptionsJson(false), "skipPsi", false);
    }

    public static boolean isShowStatusBar() {
        return JsonUtil.getBoolean(getOptionsJson(false), "showStatusBar", true);
    }
    public static boolean isTutorialComplete() {
        return JsonUtil.getBoolean(getOptionsJson(false), "tutorialComplete", false);
    }
    public static boolean isTutorialInspectorComplete() {
        return JsonUtil.getBoolean(getOptionsJson(false), "tutorialInspectorComplete", false);
    }
    public static boolean isTutorialSwipeDownComplete() {
        return JsonUtil.getBoolean(getOptionsJson(false), "tutorialSwipeDownComplete", false);
    }
    public static void markLandscapeButtonTapped() {
        // The flag is written only on the first tap, but the timestamp below is refreshed on every
        // call. The single invalidate at the end covers both writes.
        if (!isLandscapeButtonTapped()) {
            JsonUtil.putBoolean(getOptionsJson(true), "landscapeButtonTapped", true);
        }
        String timestamp = DateUtil.formatDateTime(DateUtil.now());
        JsonUtil.putString(getOptionsJson(true), "landscapeButtonTapTimestamp", timestamp);
        Options.getWrite().invalidate();
    }
    public static void markRegionsUpgradedForYoWindow() {
        JsonUtil.putBoolean(getOptionsJson(true), "wereRegionsUpgradedForYoWindow_2_7", true);
        Options.getWrite().invalidate();
    }
    public static boolean areRegionsUpgradedForYoWindow() {
        return JsonUtil.getBoolean(getOptionsJson(false), "wereRegionsUpgradedForYoWindow_2_7", false);
    }
    public static void setSkipPsi(boolean value) {
        // Does nothing when the stored value already equals the requested one, so the options are
        // not invalidated for no change. setShowExitConfirmation does the same.
        if (isSkipPsi() == value) return;
        JsonUtil.putBoolean(getOptionsJson(true), "skipPsi", value);
        Options.getWrite().invalidate();
    }
    public static void setFunEnabled(boolean value) {
        // getFunJson creates the "fun" child object when passed true.
        JSONObject json = getFunJson(true);
        JsonUtil.putBoolean(json, "enabled", value);
        Options.getWrite().invalidate();
    }
    public static void setImmersiveMode(boolean value) {
        JsonUtil.putBoolean(getOptionsJson(true), "immersiveMode", value);
        Options.getWrite().invalidate();
    }
    public static long getRadarLastUseTimestamp() {
        String timestamp = JsonUtil.getStringOrDefault(getOptionsJson(false), "radarLastUseTimestamp", (String) null);
        return DateUtil.parseDateTime(timestamp);
    }

    public static long getRateClickedGmt() {
        String timestamp = JsonUtil.getStringOrDefault(getOptionsJson(false), "rateClickedGmt", (String) null);
        return DateUtil.parseDateTime(timestamp);
    }

    public static boolean isFunEnabled() {
        JSONObject json = getFunJson(false);
        return JsonUtil.getBoolean(json, "enabled", true);
    }

    public static boolean isImmersiveMode() {
        return JsonUtil.getBoolean(getOptionsJson(false), "immersiveMode", false);
    }

    public static long getLaunchCount() {
        SharedPreferences prefs = SystemContext.getInstance().getPreferences();
        // A result of -1 means SharedPreferences has no launch count yet. The value then comes
        // from the options JSON key "launchCount", or 0 if that is missing too. For example, a
        // stored preference of 7 returns 7, while no preference and a JSON value of 3 returns 3.
        long launchCount = prefs.getLong("launchCount", -1);
        if (launchCount == -1) {
            launchCount = JsonUtil.getLongOrDefault(getOptionsJson(false), "launchCount", 0L);
        }
        return launchCount;
    }

    public static void setShowExitConfirmation(boolean value) {
        if (isShowExitConfirmation() == value) return;
        JsonUtil.putBoolean(getOptionsJson(true), "showExitConfirmation", value);
        Options.getWrite().invalidate();
    }
    public static void setGmtCorrectionMinutes(int minutes) {
        JsonUtil.putInt(getOptionsJson(true), "gmtCorrectionMinutes", minutes);
        Options.getWrite().invalidate();
    }

    public static long getAppDestroyTimestamp() {
        // Same two-store lookup as getLaunchCount: SharedPreferences first, then the options JSON
        // key when the preference is absent (null).
        String value = SystemContext.getInstance().getPreferences().getString("appDestroyTimestamp", null);
        if (value == null) {
            value = JsonUtil.getStringOrDefault(getOptionsJson(false), "appDestroyTimestamp", (String) null);
        }
        return DateUtil.parseDateTime(value);
    }
    public static void setAnimatePhotoLandscapes(boolean value) {
        JsonUtil.putBoolean(getOptionsJson(true), "animatePhotoLandscapes", value);
        Options.getWrite().invalidate();
    }
    public static void setClientId(String id) {
        JsonUtil.putString(getOptionsJson(true), "clientId", id);
        Options.getWrite().invalidate();
    }

    public static int getInstallVersionCode() {
        // Returns -1 while no install version code has been stored.
        return JsonUtil.getIntOrDefault(getOptionsJson(false), "installVersionCode", -1);
    }


    /**
     * Written to SharedPreferences with commit, so the text is stored before this returns.
     * getAppDestroyTimestamp reads it back from there first.
     */
    public static void setAppDestroyTimestamp(long value) {
        SharedPreferences prefs = SystemContext.getInstance().getPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("appDestroyTimestamp", DateUtil.formatDateTime(value));
        ed.commit();
    }
    public static String getClientId() {
        return JsonUtil.getStringOrDefault(getOptionsJson(false), "clientId", (String) null);
    }
    public static int getGmtCorrectionMinutes() {
        // Returns 0 minutes of correction until a value is set.
        return JsonUtil.getIntOrDefault(getOptionsJson(false), "gmtCorrectionMinutes", 0);
    }

    public static void setInstallVersionCode(int value) {
        JsonUtil.putInt(getOptionsJson(true), "installVersionCode", value);
        Options.getWrite().invalidate();
    }

    public static void setRadarTrialDaysLeft(int value) {
        JsonUtil.putInt(getOptionsJson(true), "radarTrialDaysLeft", value);
        Options.getWrite().invalidate();
    }

    public static void setRadarLastUseTimestamp(long value) {
        String timestamp = DateUtil.formatDateTime(value);
        JsonUtil.putString(getOptionsJson(true), "radarLastUseTimestamp", timestamp);
        Options.getWrite().invalidate();
    }

    private static JSONObject getFunJson(boolean write) {
        // The root object is always fetched with write=false here. Only the create argument of
        // getObject follows the write flag.
        JSONObject optionsJson = getOptionsJson(false);
        return JsonUtil.getObject(optionsJson, "fun", write);
    }

    private static JSONObject getLandscapesSelectedJson(boolean write) {
        JSONObject optionsJson = getOptionsJson(false);
        return JsonUtil.getObject(optionsJson, "landscapesThatWereSelected", write);
    }

    public static void setOptionLong(String key, long value) {
        // Generic setters for callers that supply their own key names. The key and value go to the
        // debug log before being stored in the root options object.
        DebugLog.logDebugFormatIfEnabled("OptionsGeneral", "putOption: %s -> %d", key, value);
        JsonUtil.putLong(getOptionsJson(true), key, value);
        Options.getWrite().invalidate();
    }

    public static void setOption(String key, String value) {
        DebugLog.logDebugFormatIfEnabled("OptionsGeneral", "putOption: %s -> %s", key, value);
        JsonUtil.putString(getOptionsJson(true), key, value);
        Options.getWrite().invalidate();
    }

    public static Uri getOptionUri(String key) {
        // Null or empty text gives null instead of an empty Uri. Any other text is parsed as it
        // is.
        String path = getOption(key);
        if (TextUtils.isEmpty(path)) return null;
        return Uri.parse(path);
    }

    /**
     * Stores a long in SharedPreferences with apply, so the write happens in the background.
     * getPrefLong reads it back with a default supplied by the caller.
     */
    public static void setPrefLong(String key, long value) {
        DebugLog.logDebugFormatIfEnabled("OptionsGeneral", "setLong: %s -> %d", key, value);
        SharedPreferences preferences = SystemContext.getInstance().getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public static String getOption(String key) {
        // Returns null when the key is absent.
        return JsonUtil.getStringOrDefault(getOptionsJson(false), key, null);
    }

    public static long getOptionLong(String key, long defaultValue) {
        return JsonUtil.getLongOrDefault(getOptionsJson( false), key, defaultValue);
    }

    public static int getPrefInt(String key, int defaultValue) {
        SharedPreferences preferences = SystemContext.getInstance().getPreferences();
        return preferences.getInt(key, defaultValue);
    }

    public static void setPrefInt(String key, int value) {
        DebugLog.logDebugFormatIfEnabled("OptionsGeneral", "setLong: %s -> %d", key, value);
        SharedPreferences preferences = SystemContext.getInstance().getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value);
        edit.apply();
    }
    public static long getPrefLong(String key, long defaultValue) {
        SharedPreferences preferences = SystemContext.getInstance().getPreferences();
        return preferences.getLong(key, defaultValue);
    }
    public static void setPrefBoolean(String key, boolean value) {
        DebugLog.logDebugFormat("OptionsGeneral", "setBoolean: %s -> %b", key, value);
        SharedPreferences preferences = SystemContext.getInstance().getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }
    public static boolean getPrefBoolean(String key, boolean defaultValue) {
        SharedPreferences preferences = SystemContext.getInstance().getPreferences();
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * One dismissible guide whose state lives in the options JSON under its key. The state is a
     * "show" flag, which defaults to true, and a "timestamp" stored as formatted text.
     */
    public static class Guide {
        protected final String key;

        public Guide(String key) {
            this.key = key;
        }

        public long getTimestamp() {
            return DateUtil.parseDateTime(JsonUtil.getStringOrDefault(getJson(false), "timestamp", (String) null));
        }

        public boolean isShow() {
            return JsonUtil.getBoolean(getJson(false), "show", /* defaultValue */ true);
        }

        public void setShow(boolean yes) {
            JsonUtil.putBoolean(getJson(true), "show", yes);
            Options.getWrite().invalidate();
        }

        public void setTimestamp(long value) {
            // Skips the write and the invalidation when the stored timestamp already equals the
            // value.
            if (this.getTimestamp() == value) return;
            JsonUtil.putString(getJson(true), "timestamp", DateUtil.formatDateTime(value));
            Options.getWrite().invalidate();
        }

        public JSONObject getJson(boolean create) {
            // The create flag both selects the Options instance and tells getObject to add the
            // child object when it is missing. Reads therefore pass false and writes pass true.
            return JsonUtil.getObject(Options.geti(create).getJson(), key, create);
        }
    }

    /**
     * Keeps the last offered app version code in the "appUpdate" child object; 0 is returned
     * before any offer was recorded.
     */
    public static class AppUpdateOptions {
        public static void setLastOfferVersionCode(long versionCode) {
            JsonUtil.putLong(getAppUpdateJson(true), "lastOfferVersionCode", versionCode);
            Options.getWrite().invalidate();
        }

        public static long getLastOfferVersionCode() {
            return JsonUtil.getLongOrDefault(getAppUpdateJson(false), "lastOfferVersionCode", 0L);
        }
        private static JSONObject getAppUpdateJson(boolean write) {
            return JsonUtil.getObject(Options.geti(write).getJson(), "appUpdate", write);
        }
    }

    /**
     * A shared instance. Wallpaper has no fields, so all of its state lives in the options JSON.
     */
    public static final Wallpaper wallpaper = new Wallpaper();

    public static boolean isShakeEnabled() {
        return JsonUtil.getBoolean(getOptionsJson(false), "shakeEnabled", false);
    }

    public static boolean isLandscapeHintSeen() {
        return JsonUtil.getBoolean(getOptionsJson(false), "landscapeHintSeen", false);
    }

    public static boolean isTimeHintSeen() {
        return JsonUtil.getBoolean(getOptionsJson(false), "timeHintSeen", false);
    }

    public static boolean isLocationHintSeen() {
        return JsonUtil.getBoolean(getOptionsJson(false), "locationHintSeen", false);
    }

    public static boolean isWeatherHintSeen() {
        return JsonUtil.getBoolean(getOptionsJson(false), "weatherHintSeen", false);
    }

    public static boolean isMenuHintSeen() {
        return JsonUtil.getBoolean(getOptionsJson(false), "menuHintSeen", false);
    }

    public static boolean isDigestsDiscarded() {
        return JsonUtil.getBoolean(getOptionsJson(false), "digestsDiscarded", false);
    }

    /**
     * Takes no argument and always stores true.
     */
    public static void setDigestsDiscarded() {
        JsonUtil.putBoolean(getOptionsJson(true), "digestsDiscarded", true);
        Options.getWrite().invalidate();
    }

    /**
     * Options of the live wallpaper, kept under "wallpaper".
     */
    public static class Wallpaper {
        public void setLocationPermissionRequestTime(long value) {
            // The time is stored as formatted text in the "wallpaper" child object.
            JsonUtil.putString(getJson(true), "locationPermissionRequestTime", DateUtil.formatDateTime(value));
            Options.getWrite().invalidate();
        }

        private JSONObject getJson(boolean write) {
            return JsonUtil.getObject(Options.geti(write).getJson(), "wallpaper", write);
        }
    }

    /**
     * Aliases for getNextFilesPurgeGmt and setNextFilesPurgeGmt, so both pairs of names read and
     * write the same SharedPreferences entry.
     */
    public static long getNextPurgeTime() {
        return getNextFilesPurgeGmt();
    }

    public static void setNextPurgeTime(long value) {
        setNextFilesPurgeGmt(value);
    }
}
