/*
 * Stores football mini-game state (high score, a seen flag and a prize-granted flag) in the
 * "game/football" object of the Options document. Reads use the read instance; writes use the
 * write instance followed by invalidate.
 */
package yo.host.options;

import org.json.JSONObject;

import app.jsonload.JsonUtil;

import yo.lib.model.repository.Options;

public class FootballGame {
	public static void setHighScore(long value) {
		float currentValue = getHighScore();
		// An unchanged score skips both the write and the invalidate.
		if (currentValue == value) return;
		JsonUtil.putLong(getGameJson(true), "highScore", value);
		Options.getWrite().invalidate();
	}

	public static long getHighScore() {
		return JsonUtil.getLongOrDefault(getGameJson(false), "highScore", 0L);
	}

	public static boolean isSeen() {
		return JsonUtil.getBoolean(getGameJson(false), "seen", false);
	}

	public static void setSeen() {
		if (isSeen()) return;
		JsonUtil.putBoolean(getGameJson(true), "seen", true);
		Options.getWrite().invalidate();
	}

	public static void setPrizeGranted() {
		if (isPrizeGranted()) return;
		JsonUtil.putBoolean(getGameJson(true), "prizeGranted", true);
		Options.getWrite().invalidate();
	}

	public static boolean isPrizeGranted() {
		return JsonUtil.getBoolean(getGameJson(false), "prizeGranted", false);
	}

	private static JSONObject getGameJson(boolean isWrite) {
		JSONObject json = Options.geti(isWrite).getJson();
		return JsonUtil.getObject(json, "game/football", isWrite);
	}
}
