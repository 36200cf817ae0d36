/*
 * Static accessors over the "wallpaper" object in the shared options JSON, covering landscape
 * choice, shift, sound, centering, dark glass, dynamic mode and parallax. Getters call the private
 * path helpers with create=false and give a per-key default when a value is absent. Setters call
 * them with create=true, which builds the nested objects and invalidates the options; the setter
 * then puts the value and invalidates again. The "shift" and "sound" helpers go through
 * getWallpaperJson first, so the parent object exists before a child is made under it.
 */
package yo.wallpaper.model.settings;

import org.json.JSONObject;

import app.jsonload.JsonUtil;
import app.ui.base.DeviceDpi;
import yo.host.YoHost;
import yo.lib.model.repository.Options;

public class WallpaperLandscape {
	public static void setSelectedLandscapeId(String landscapeId) {
		JSONObject wallpaperJson = getWallpaperJson(true);
		JsonUtil.putString(wallpaperJson, "selectedLandscapeId", landscapeId);
		Options.getWrite().invalidate();
	}

	public static int getShiftPx() {
		JSONObject shiftJson = getShiftJson(false);
		// -1 means no stored shift. The view controllers' computeScreenTopY then derives a default
		// from the screen dpi instead.
		return JsonUtil.getIntOrDefault(shiftJson, "px", -1);
	}

	public static float getVolume() {
		JSONObject soundJson = getSoundJson(false);
		// A "sound" object that has "enabled" but no "volume" maps to a fixed level: enabled gives
		// 0.1 and disabled gives 0. Once setVolume has written "volume", this branch no longer
		// applies.
		if (soundJson != null && soundJson.has("enabled") && !soundJson.has("volume")) {
			// Older settings only store the enabled flag.
			if (JsonUtil.getBoolean(soundJson, "enabled", false)) {
				return 0.1f;
			} else {
				return 0;
			}
		}
		// With neither key present the volume is 0.0, i.e. silent.
		return JsonUtil.getFloatOrDefault(soundJson, "volume", 0.0f);
	}

	public static boolean isCentered() {
		JSONObject wallpaperJson = getWallpaperJson(false);
		boolean def = false;
		return JsonUtil.getBoolean(wallpaperJson, "centered", def);
	}

	public static boolean isDarkGlass() {
		JSONObject wallpaperJson = getWallpaperJson(false);
		boolean def = false;
		return JsonUtil.getBoolean(wallpaperJson, "darkGlass", def);
	}

	public static void setDynamic(boolean isOn) {
		JSONObject wallpaperJson = getWallpaperJson(true);
		JsonUtil.putBoolean(wallpaperJson, "dynamic", isOn);
		Options.getWrite().invalidate();
	}

	public static boolean isParallaxEnabled() {
		JSONObject wallpaperJson = getWallpaperJson(false);
		// Parallax sits in its own nested "parallax" object under "wallpaper" rather than as a
		// flat key.
		JSONObject parallaxJson = JsonUtil.getObject(wallpaperJson, "parallax");
		boolean def = false;
		return JsonUtil.getBoolean(parallaxJson, "enabled", def);
	}

	public static void setShiftEnabled(boolean isOn) {
		JSONObject shiftJson = getShiftJson(true);
		JsonUtil.putBoolean(shiftJson, "enabled", isOn);
		Options.getWrite().invalidate();
	}

	public static void setCentered(boolean isOn) {
		JSONObject wallpaperJson = getWallpaperJson(true);
		JsonUtil.putBoolean(wallpaperJson, "centered", isOn);
		Options.getWrite().invalidate();
	}

	public static void setDarkGlass(boolean isOn) {
		JSONObject wallpaperJson = getWallpaperJson(true);
		JsonUtil.putBoolean(wallpaperJson, "darkGlass", isOn);
		Options.getWrite().invalidate();
	}


	private static JSONObject getShiftJson(boolean create) {
		JSONObject wallpaperJson = getWallpaperJson(create);
		return JsonUtil.getObject(wallpaperJson, "shift", create);
	}

	public static void setParallaxEnabled(boolean isOn) {
		JSONObject wallpaperJson = getWallpaperJson(true);
		JSONObject parallaxJson = JsonUtil.getObject(wallpaperJson, "parallax", true);
		JsonUtil.putBoolean(parallaxJson, "enabled", isOn);
		Options.getWrite().invalidate();
	}

	/**
	 * Alias for getSelectedLandscapeId; both names use the same "selectedLandscapeId" key.
	 */
	public static String getLandscapeId() {
		return getSelectedLandscapeId();
	}

	/**
	 * Alias for setSelectedLandscapeId, writing the same key.
	 */
	public static void setLandscapeId(String landscapeId) {
		setSelectedLandscapeId(landscapeId);
	}

	public static String getSelectedLandscapeId() {
		JSONObject wallpaperJson = getWallpaperJson(false);
		// Gives null when no landscape has been selected.
		return JsonUtil.getStringOrDefault(wallpaperJson, "selectedLandscapeId", null);
	}

	public static boolean isDynamic() {
		JSONObject wallpaperJson = getWallpaperJson(false);
		// Unlike the other flags, dynamic defaults to true.
		boolean def = true;
		return JsonUtil.getBoolean(wallpaperJson, "dynamic", def);
	}

	public static boolean isShiftEnabled() {
		// With no stored value, the default is on if the device dpi quirk is set or the app
		// setting "wallpaper_full_screen_default" is false. For example, no quirk with the setting
		// true gives false.
		boolean isTall = YoHost.getInstance().getAppSettings().getBoolean("wallpaper_full_screen_default");
		boolean def =  DeviceDpi.getInstance().isQuirk() || !isTall;
		JSONObject shiftJson = getShiftJson(false);
		return JsonUtil.getBoolean(shiftJson, "enabled", def);
	}

	public static void setVolume(float volume) {
		JSONObject wallpaperJson = getSoundJson(true);
		// The float is widened to a double for storage under "volume".
		JsonUtil.putDouble(wallpaperJson, "volume", (double) volume);
		Options.getWrite().invalidate();
	}

	private static JSONObject getSoundJson(boolean create) {
		JSONObject wallpaperJson = getWallpaperJson(create);
		return JsonUtil.getObject(wallpaperJson, "sound", create);
	}

	private static JSONObject getWallpaperJson(boolean create) {
		// With create true, the "wallpaper" object is made if missing, and the options are
		// invalidated because the JSON structure may have changed.
		JSONObject json = Options.geti(create).getJson();
		final JSONObject jsonObject = JsonUtil.getObject(json, "wallpaper", create);
		if (create) {
			Options.getWrite().invalidate();
		}
		return jsonObject;
	}
}
