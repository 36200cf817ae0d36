/*
 * Holds a landscape's depth settings: near and far distances in meters, the horizon distance and
 * start depth, and a horizon graph shift on x. Each instance starts from the static defaults, and
 * readJson replaces all five values from a JSON object.
 */
package yo.lib.gl.stage.landscape;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

public class DepthInfo {
	private static float NEAR_METERS = 300;
	private static float FAR_METERS = 1500;
	private float myFarMeters;
	private static float HORIZON_START_DEPTH = 0;
	/**
	 * The NaN default leaves the horizon distance unset unless the JSON supplies one.
	 */
	private static float HORIZON_METERS = Float.NaN;
	private float myHorizonMeters;
	private float myHorizonStartDepth;
	private float myNearMeters;
	private static float HORIZON_GRAPH_SHIFT_X = 5000;
	private float myHorizonGraphShiftX;
	
	public DepthInfo() {
		this.myNearMeters = NEAR_METERS;
		this.myFarMeters = FAR_METERS;
		this.myHorizonStartDepth = HORIZON_START_DEPTH;
		this.myHorizonMeters = HORIZON_METERS;
		this.myHorizonGraphShiftX = HORIZON_GRAPH_SHIFT_X;
	}
	
	public float getFarMeters() {
		return myFarMeters;
	}

	public float getHorizonGraphShiftX() {
		return myHorizonGraphShiftX;
	}

	public float getHorizonMeters() {
		return myHorizonMeters;
	}

	public float getHorizonStartDepth() {
		return myHorizonStartDepth;
	}

	public float getNearMeters() {
		return myNearMeters;
	}

	public void readJson(JSONObject jhouse) {
		// A missing key falls back to the static default, not to the current value. Reading
		// {"farMeters":2000} therefore sets far to 2000 and resets the other four, with near going
		// back to 300.
		this.myNearMeters = JsonUtil.getFloatOrDefault(jhouse, "nearMeters", NEAR_METERS);
		this.myFarMeters = JsonUtil.getFloatOrDefault(jhouse, "farMeters", FAR_METERS);
		this.myHorizonMeters = JsonUtil.getFloatOrDefault(jhouse, "horizonMeters", HORIZON_METERS);
		this.myHorizonStartDepth = JsonUtil.getFloatOrDefault(jhouse, "horizonStartDepth", HORIZON_START_DEPTH);
		this.myHorizonGraphShiftX = JsonUtil.getFloatOrDefault(jhouse, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X);
	}
}
