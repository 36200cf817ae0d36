/*
 * Keeps the sound volume in the "sound" object of the options JSON. getVolume reads without
 * creating that object and falls back to defaultVolume. setVolume creates the object if needed,
 * stores the value and calls invalidate on the write options.
 */
package yo.host.options;

import org.json.JSONObject;

import app.jsonload.JsonUtil;
import yo.lib.model.repository.Options;

public class SoundOptions {
	public static float defaultVolume = 0.5f;
	public static float getVolume() {
		JSONObject soundSection = getSoundSection(false);
		// older options store only the enabled flag
		if (soundSection != null && soundSection.has("enabled") && !soundSection.has("volume")) {
			if (JsonUtil.getBoolean(soundSection, "enabled", false)) {
				// A set legacy flag maps to volume 0.1 and a cleared one to 0, so old settings
				// still give a usable level.
				return 0.1f;
			}
			return 0;
		}
		return JsonUtil.getFloatOrDefault(soundSection, "volume", defaultVolume);
	}

	public static void setVolume(float volume) {
		JSONObject soundSection = getSoundSection(true);
		JsonUtil.putDouble(soundSection, "volume", volume);
		Options.getWrite().invalidate();
	}

	private static JSONObject getSoundSection(boolean create) {
		JSONObject json = Options.geti(create).getJson();
		JSONObject soundSection = JsonUtil.getObject(json, "sound", create);
		// Only the creating path calls invalidate here, because a missing section may just have
		// been added to the JSON.
		if (create) Options.getWrite().invalidate();
		return soundSection;
	}
}
