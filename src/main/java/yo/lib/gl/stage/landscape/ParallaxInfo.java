/*
 * Parses a parallax map description from JSON into quality, focus, radius factor and rotation
 * speed, using the static defaults for missing keys. The radius factor may be an {x, y} object or
 * a single number applied to both axes.
 */
package yo.lib.gl.stage.landscape;

import app.jsonload.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.display.Point2;

public class ParallaxInfo {
	private static int QUALITY = 1;
	private static float FOCUS = 0;

	/**
	 * Default speed in revolutions per second, used when "speedRps" is missing; it is public and
	 * non-final, so changing it affects later reads.
	 */
	public static float SPEED_RPS = .25f;
	
	private int myQuality = 1;
	
	private float myFocus = 0;
	
	private Point2 myRadiusFactor = null;

	private float mySpeedRps = 0;
	
	public float getFocus(){
		return myFocus;
	}
	
	public int getQuality(){
		return myQuality;
	}
	
	public Point2 getRadiusFactor() {
		return myRadiusFactor;
	}

	public float getSpeedRps() {
		return mySpeedRps;
	}

	public void readJson(JSONObject json) {
		myQuality = JsonUtil.getIntOrDefault(json, "quality", QUALITY);
		myFocus = JsonUtil.getFloatOrDefault(json, "focus", FOCUS);
		JSONObject j = null;
		// Cleared first so a JSON without "radiusFactor" leaves getRadiusFactor returning null.
		myRadiusFactor = null;
		try {
			Object o = json.has("radiusFactor") ? json.get("radiusFactor") : null;
			if(o instanceof JSONObject) {
				j = (JSONObject)o;
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		// An object must carry both a numeric x and a numeric y, or parsing throws; a plain number
		// f becomes (f, f), so 0.5 gives (0.5, 0.5).
		if (j != null) {
			float x = JsonUtil.getFloat(j, "x");
			if (Float.isNaN(x)) throw new NumberFormatException("x is unexpected, json..." + JsonUtil.toJsonString(json));
			float y = JsonUtil.getFloat(j, "y");
			if (Float.isNaN(y)) throw new NumberFormatException("y is unexpected, json..." + JsonUtil.toJsonString(json));
			myRadiusFactor = new Point2(x, y);
		} else {
			float f = JsonUtil.getFloatOrDefault(json, "radiusFactor", Float.NaN);
			if (!Float.isNaN(f)) {
				myRadiusFactor = new Point2(f, f);
			}
		}
		mySpeedRps = JsonUtil.getFloatOrDefault(json, "speedRps", SPEED_RPS);
	}
	
}
