/*
 * Reads and writes UI visibility flags and the last geo location id, all under the "ui/hud" object
 * of the options JSON. Getters pass create=false down the whole chain of nested objects, so
 * reading never adds objects. Missing values default to visible, keyboard visible, or a null id.
 * Setters pass create=true and then call invalidate on the write options.
 */
package yo.host.options;

import org.json.JSONObject;

import app.jsonload.JsonUtil;
import yo.lib.model.repository.Options;

public class UiOptions {
	public static boolean isElementVisible(String id) {
		JSONObject json = Options.getRead().getJson();
		// The key is "ui/" plus the id, so the id "hud" gives the same key string that
		// getHudSection uses. This method reads from the read options rather than geti.
		json = JsonUtil.getObject(json, "ui/" + id, false);
		return JsonUtil.getBoolean(json, "visible", true);
	}

	public static boolean isHudVisible() {
		return JsonUtil.getBoolean(getHudSection(false), "visible", true);
	}

	public static boolean isKeyboardVisible() {
		return JsonUtil.getBoolean(getLocationSearchSection(false), "keyboardVisible", true);
	}

	public static void setHudVisible(boolean visible) {
		JSONObject hudSection = getHudSection(true);
		JsonUtil.putBoolean(hudSection, "visible", visible);
		Options.getWrite().invalidate();
	}

	public static void setKeyboardVisible(boolean visible) {
		JSONObject locationSearchSection = getLocationSearchSection(true);
		JsonUtil.putBoolean(locationSearchSection, "keyboardVisible", visible);
		Options.getWrite().invalidate();
	}

	public static String getLastGeoLocationId() {
		return JsonUtil.getStringOrDefault(getLandscapeSection(false), "lastGeoLocationId", null);
	}

	public static void setLastGeoLocationId(String id) {
		JsonUtil.putString(getLandscapeSection(true), "lastGeoLocationId", id);
		Options.getWrite().invalidate();
	}

	/**
	 * The location search and landscape sections sit inside the hud object, so create is passed to
	 * both levels to build or skip the whole chain.
	 */
	private static JSONObject getLocationSearchSection(boolean create) {
		return JsonUtil.getObject(getHudSection(create), "locationSearchController", create);
	}

	private static JSONObject getHudSection(boolean create) {
		JSONObject json = Options.geti(create).getJson();
		return JsonUtil.getObject(json, "ui/hud", create);
	}
	
	private static JSONObject getLandscapeSection(boolean create) {
		return JsonUtil.getObject(getHudSection(create), "landscapeOrganizer", create);
	}

}
