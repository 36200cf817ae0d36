/*
 * Reads and writes debug settings kept in the "debug" object of the Options document, with
 * parallax settings one level down in "debug/parallax". Getters use the read Options instance and
 * return a fixed default when a key is missing; setters fetch the object in write mode, put one
 * value and invalidate the write instance. Fetching in write mode also posts a second invalidate
 * to the main dispatcher thread, so each setter invalidates once on the calling thread and once
 * later on the main thread. Many methods are aliases that forward to another getter or setter and
 * share its key.
 */
package yo.host.options;

import app.core.SystemContext;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.core.Debug2;
import rs.lib.mp.display.Point2;

import yo.host.migration2.HostConfig;
import yo.host.migration2.StoreSettings;

import yo.lib.model.repository.Options;

public class LocationIdStore {
	public static boolean isEnabled() {
		// Shares the "on" key with isOn but defaults to false instead of Debug2.isVerbose, so with
		// the key absent and verbose set, isEnabled returns false while isOn returns true.
		return JsonUtil.getBoolean(getDebugJson(false), "on", false);
	}

	public static void setOn(boolean isOn) {
		JSONObject map = getDebugJson(true);
		JsonUtil.putBoolean(map, "on", isOn);
		Options.getWrite().invalidate();
	}

	public static void setLandscapesLockingDisabled(boolean isDisabled) {
		JSONObject debugJson = getDebugJson(true);
		JsonUtil.putBoolean(debugJson, "isLandscapesLockingDisabled", isDisabled);
		Options.getWrite().invalidate();
	}

	public static void setFpsCounterEnabled(boolean isOn) {
		JSONObject map = getDebugJson(true);
		JsonUtil.putBoolean(map, "fpsCounter", isOn);
		Options.getWrite().invalidate();
	}

	public static void setNanoMonitorEnabled(boolean isOn) {
		JSONObject map = getDebugJson(true);
		JsonUtil.putBoolean(map, "nanoMonitor", isOn);
		Options.getWrite().invalidate();
	}
	
	public static void setPanelVisible(boolean isVisible) {
		JSONObject map = getDebugJson(true);
		JsonUtil.putBoolean(map, "panel", isVisible);
		Options.getWrite().invalidate();
	}

	public static void setTomorrowVisible(boolean isVisible) {
		JSONObject map = getDebugJson(true);
		JsonUtil.putBoolean(map, "tomorrowVisible", isVisible);
		Options.getWrite().invalidate();
	}

	public static void setVisibility(boolean isOn) {
		JSONObject map = getDebugJson(true);
		JsonUtil.putBoolean(map, "visibility", isOn);
		Options.getWrite().invalidate();
	}

	public static boolean isPanelVisible() {
		return JsonUtil.getBoolean(getDebugJson(false), "panel", false);
	}

	public static boolean isTomorrowVisible() {
		return JsonUtil.getBoolean(getDebugJson(false), "tomorrowVisible", false);
	}

	public static boolean isVirtualReality() {
		return JsonUtil.getBoolean(getDebugJson(false), "virtualReality", false);
	}
	
	public static boolean isVisible() {
		return JsonUtil.getBoolean(getDebugJson(false), "visibility", false);
	}

	private static JSONObject getDebugJson(boolean isWrite) {
		JSONObject options = Options.geti(isWrite).getJson();
		JSONObject debugJson = JsonUtil.getObject(options, "debug", isWrite);
		if (isWrite) {
			// This invalidate is queued on the main thread in addition to the one each setter
			// makes itself; when the caller is already on the main thread, the queued one runs
			// only after the caller's put has finished.
			SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                Options.getWrite().invalidate();
                return null;
            });
		}
		return debugJson;
	}

	public static void setServerUrl(String url) {
		JSONObject map = getDebugJson(true);
		JsonUtil.putString(map, "serverUrl", url);
		Options.getWrite().invalidate();
	}

	public static int getMinimalHoursToFillScreen() {
		return JsonUtil.getIntOrDefault(getDebugJson(false), "minimal_hours_to_fill_screen", 15);
	}

	public static String getServerUrl() {
		return JsonUtil.getStringOrDefault(getDebugJson(false), "serverUrl", null);
	}

	public static boolean isOn() {
		// When "on" has never been written, the result follows Debug2.isVerbose; an explicit value
		// stored by setOn takes precedence.
		return JsonUtil.getBoolean(getDebugJson(false), "on", Debug2.isVerbose);
	}

	public static boolean isFpsCounterEnabled() {
		return JsonUtil.getBoolean(getDebugJson(false), "fpsCounter", false);
	}

	public static boolean isLandscapesLockingDisabled() {
		return JsonUtil.getBoolean(getDebugJson(false), "isLandscapesLockingDisabled", false);
	}

	public static boolean isNanoMonitorEnabled() {
		return JsonUtil.getBoolean(getDebugJson(false), "nanoMonitor", false);
	}

	public static void setAndroidLocationMonitor(String value) {
		JSONObject map = getDebugJson(true);
		JsonUtil.putString(map, "android_location_monitor", value);
		Options.getWrite().invalidate();
	}
	
	public static String getAndroidLocationMonitor() {
		// Without a stored value, the monitor name depends on the store type: "huawei_fused" when
		// StoreSettings.store is HUAWEI, and "google_fused" for any other store.
		return JsonUtil.getStringOrDefault(
				getDebugJson(false),
				"android_location_monitor",
				StoreSettings.store.equals(HostConfig.StoreType.HUAWEI) ? "huawei_fused" : "google_fused"
		);
	}
	
	public static void setMinimalHoursToFillScreen(int value) {
		JSONObject map = getDebugJson(true);
		JsonUtil.putInt(map, "minimal_hours_to_fill_screen", value);
		Options.getWrite().invalidate();
	}

	/**
	 * ParallaxSettings has only static methods, so this instance carries no state and only gives
	 * callers a field through which to reach those methods.
	 */
	public static final ParallaxSettings parallaxSettings = new ParallaxSettings();
	/**
	 * This is the same object as parallaxSettings, not a second instance.
	 */
	public static final ParallaxSettings parallaxPanel = parallaxSettings;

	/**
	 * isDebugMode, isDebugEnabled and isDebugAccessible all return isOn, the read that defaults to
	 * Debug2.isVerbose, not isEnabled.
	 */
	public static boolean isDebugMode() {
		return isOn();
	}

	public static boolean isDebugEnabled() {
		return isOn();
	}

	public static boolean isDebugAccessible() {
		return isOn();
	}

	public static void setDebugMode(boolean isOn) {
		setOn(isOn);
	}

	public static boolean isFpsVisible() {
		return isFpsCounterEnabled();
	}

	public static boolean isFpsCounterVisible() {
		return isFpsCounterEnabled();
	}

	public static void setFpsCounterVisible(boolean isOn) {
		setFpsCounterEnabled(isOn);
	}

	public static boolean isNanoMonitorVisible() {
		return isNanoMonitorEnabled();
	}

	public static void setNanoMonitorVisible(boolean isOn) {
		setNanoMonitorEnabled(isOn);
	}

	public static boolean isDoNotLockLandscapes() {
		return isLandscapesLockingDisabled();
	}

	public static void setDoNotLockLandscapes(boolean isDisabled) {
		setLandscapesLockingDisabled(isDisabled);
	}

	/**
	 * Both isReadOnly and isUnlocked report the landscapes-locking-disabled flag, the same value
	 * as isDoNotLockLandscapes.
	 */
	public static boolean isReadOnly() {
		return isLandscapesLockingDisabled();
	}

	public static boolean isUnlocked() {
		return isLandscapesLockingDisabled();
	}

	public static String getGeoLocationMonitor() {
		return getAndroidLocationMonitor();
	}

	public static void setGeoLocationMonitor(String value) {
		setAndroidLocationMonitor(value);
	}

	public static boolean isDebugPanelVisible() {
		return isPanelVisible();
	}

	public static boolean isDebugPanelEnabled() {
		return isPanelVisible();
	}

	public static void setDebugPanelVisible(boolean isVisible) {
		setPanelVisible(isVisible);
	}

	public static boolean isDebugVisibility() {
		return isVisible();
	}

	public static boolean isVisibilitySliderVisible() {
		return isVisible();
	}

	public static void setDebugVisibility(boolean isOn) {
		setVisibility(isOn);
	}

	/**
	 * A debug location is waiting to be applied; trial days are not counted meanwhile.
	 */
	public static boolean hasPendingLocation() {
		return JsonUtil.getBoolean(getDebugJson(false), "pendingLocation", false);
	}

	public static boolean isCopyrightBarSuppressed() {
		return JsonUtil.getBoolean(getDebugJson(false), "suppressCopyrightBar", false);
	}

	public static boolean isFooterVisible() {
		return JsonUtil.getBoolean(getDebugJson(false), "footer", false);
	}

	/**
	 * Parallax debug values stored under "debug/parallax". When missing, focus, speed and radius
	 * read back as NaN and quality as -1, which separates an unset value from a stored one.
	 */
	public static class ParallaxSettings {
		public static void setQuality(int value) {
			JSONObject map = getParallaxJson(true);
			JsonUtil.putInt(map, "quality", value);
			Options.getWrite().invalidate();
		}

		public static void setEnabled(boolean value) {
			JSONObject map = getParallaxJson(true);
			JsonUtil.putBoolean(map, "enabled", value);
			Options.getWrite().invalidate();
		}

		public static void setPanelVisible(boolean isVisible) {
			JSONObject map = getParallaxJson(true);
			JsonUtil.putBoolean(map, "panel", isVisible);
			Options.getWrite().invalidate();
		}

		public static boolean isEnabled() {
			return JsonUtil.getBoolean(getParallaxJson(false), "enabled", false);
		}

		public static boolean isPanelVisible() {
			return JsonUtil.getBoolean(getParallaxJson(false), "panel", false);
		}

		public static boolean isRadiusLocked() {
			return JsonUtil.getBoolean(getParallaxJson(false), "radiusLock", false);
		}

		public static boolean isSpeedVisible() {
			return JsonUtil.getBoolean(getParallaxJson(false), "speedVisible", false);
		}

		public static void setRadiusLocked(boolean radiusLock) {
			JSONObject map = getParallaxJson(true);
			JsonUtil.putBoolean(map, "radiusLock", radiusLock);
			Options.getWrite().invalidate();
		}

		public static void setSpeedVisible(boolean isVisible) {
			JSONObject map = getParallaxJson(true);
			JsonUtil.putBoolean(map, "speedVisible", isVisible);
			Options.getWrite().invalidate();
		}

		public static float getFocus() {
			return JsonUtil.getFloatOrDefault(getParallaxJson(false), "focus", Float.NaN);
		}

		public static int getQuality() {
			return JsonUtil.getIntOrDefault(getParallaxJson(false), "quality", -1);
		}

		public static float getSpeedRps() {
			return JsonUtil.getFloatOrDefault(getParallaxJson(false), "speedRps", Float.NaN);
		}

		public static void setFocus(float value) {
			float was = getFocus();
			// When no focus is stored, getFocus returns NaN, and NaN compares unequal to
			// everything, so the first write always happens and writing NaN is never treated as
			// unchanged.
			if (was == value) return;
			JSONObject json = getParallaxJson(true);
			JsonUtil.putDouble(json, "focus", value);
			Options.getWrite().invalidate();
		}

		public static void saveRadius(Point2 point) {
			JSONObject json = getParallaxJson(true);
			// The radius is stored one level deeper, as x and y numbers in
			// "debug/parallax/radius"; the point's floats are stored as doubles.
			JSONObject radius =  JsonUtil.getObject(json, "radius", true);
			JsonUtil.putDouble(radius, "x", point.getX());
			JsonUtil.putDouble(radius, "y", point.getY());
			Options.getWrite().invalidate();
		}

		public static void loadRadius(Point2 point) {
			JSONObject json = getParallaxJson(false);
			// Any missing coordinate is set to NaN on the point, replacing whatever value it held.
			JSONObject radius = JsonUtil.getObject(json, "radius", false);
			point.setX(JsonUtil.getFloatOrDefault(radius, "x", Float.NaN));
			point.setY(JsonUtil.getFloatOrDefault(radius, "y", Float.NaN));
		}

		public static void setSpeedRps(float value) {
			float was = getSpeedRps();
			// Same NaN rule as setFocus: an unset speed never matches, so the value is written.
			if (was == value) return;
			JSONObject json = getParallaxJson(true);
			JsonUtil.putDouble(json, "speedRps", value);
			Options.getWrite().invalidate();
		}

		private static JSONObject getParallaxJson(boolean isWrite) {
			JSONObject options = Options.geti(isWrite).getJson();
			// Same write-mode pattern as getDebugJson: the posted invalidate runs on the main
			// thread in addition to the setter's own.
			JSONObject parallaxJson = JsonUtil.getObject(options, "debug/parallax", isWrite);
			if (isWrite) {
				SystemContext.getInstance().mainThreadDispatcher.post(() -> {
                    Options.getWrite().invalidate();
                    return null;
                });
			}
			return parallaxJson;
		}
	}
}
