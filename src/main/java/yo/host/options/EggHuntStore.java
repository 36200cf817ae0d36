/*
 * Copies egg hunt state between an EggHuntModel and the "eggHunt" object of the Options document.
 * Loading updates the eggs already present in the model, matching them by stored id, while saving
 * rebuilds the stored object from the model. Each entry in the stored "egg" array is read and
 * written by the Egg itself.
 */
package yo.host.options;

import java.util.ArrayList;

import app.core.DebugLog;

import app.jsonload.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.model.repository.Options;

public class EggHuntStore {

	public static void loadEggHunt(EggHuntModel model) {
		ArrayList<Egg> eggs = model.getEggs();
		JSONObject eggHunt = getEggHuntJson(false);

		// With no saved hunt, the model is left untouched.
		if (eggHunt == null) {
			return;
		}

		model.welcomeSeen = JsonUtil.getBoolean(eggHunt, "welcomeSeen", false);

		JSONArray eggsNode = JsonUtil.getArray(eggHunt, "egg");

		if (eggsNode == null) {
			return;
		}

		JSONObject node = null;
		for (int i = 0; i < eggsNode.length(); i++) {
			try {
				node = eggsNode.getJSONObject(i);
			} catch (JSONException e) {
				DebugLog.logThrowable(e);
			}
			int eggId = JsonUtil.getIntOrDefault(node, "id", -1);
			if (eggId == -1) {
				DebugLog.logSevere("id not found for egg, node...\n" + node);
			} else if (eggId > eggs.size() - 1) {
				DebugLog.logSevere("unexpected egg id");
			} else {
				Egg egg = eggs.get(eggId);
				egg.readJson(node);
				// The found flag is applied after readJson, taken from the same node and
				// defaulting to false.
				boolean found = JsonUtil.getBoolean(node, "found", false);
				egg.setFound(found);
			}
		}
	}

	public static void saveEggHunt(EggHuntModel model) {
		ArrayList<Egg> eggs = model.getEggs();
		JSONObject root = Options.getWrite().getJson();
		// The old object is dropped and replaced, so the stored eggs are exactly the model's
		// current non-null eggs.
		JsonUtil.removeKey(root, "eggHunt");
		JSONObject eggHunt = new JSONObject();
		try {
			root.put("eggHunt", eggHunt);
		} catch (JSONException e) {
			DebugLog.logThrowable(e);
		}

		JSONArray eggsNode = new JSONArray();
		try {
			eggHunt.put("egg", eggsNode);
		} catch (JSONException e) {
			DebugLog.logThrowable(e);
		}

		JsonUtil.putBoolean(eggHunt, "welcomeSeen", model.welcomeSeen);

		Egg egg;
		JSONObject node;
		for (int i = 0; i < eggs.size(); i++) {
			egg = eggs.get(i);
			if (egg == null) continue;
			node = new JSONObject();
			egg.writeJson(node);
			eggsNode.put(node);
		}

		Options.getWrite().invalidate();
	}

	private static JSONObject getEggHuntJson(boolean isWrite) {
		JSONObject options = Options.geti(isWrite).getJson();
		return JsonUtil.getObject(options, "eggHunt", isWrite);
	}
}
