/*
 * Reads and writes the inspector's visibility flag under the "wallpaper/inspector" path of the
 * shared options JSON. A read passes create=false and falls back to false for the flag. A write
 * passes create=true and then invalidates the options so the change gets stored.
 */
package yo.wallpaper.model.settings;

import org.json.JSONObject;

import app.jsonload.JsonUtil;
import yo.lib.model.repository.Options;

public class InspectorSettings {
	public static boolean isVisible() {
		JSONObject json = getInspectorJson(false);
		return JsonUtil.getBoolean(json, "visible", false);
	}

	public static void setVisible(boolean isOn) {
		JSONObject wallpaperJson = getInspectorJson(true);
		JsonUtil.putBoolean(wallpaperJson, "visible", isOn);
		Options.getWrite().invalidate();
	}

	private static JSONObject getInspectorJson(boolean create) {
		JSONObject json = Options.geti(create).getJson();
		final JSONObject jsonObject = JsonUtil.getObject(json, "wallpaper/inspector", create);
		if (create) {
			// Creating the path may already change the stored JSON, so the options are invalidated
			// here, even before a value is put.
			Options.getWrite().invalidate();
		}
		return jsonObject;
	}
}
