/*
 * Holds a wind direction as a YoNumber float plus a variable flag. Each step reads or writes the
 * flag after the number's own fields, in both the org.json form and the kotlinx form.
 */
package yo.lib.model.weather.model.part;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.json.JsonUtils;

import yo.lib.model.yodata.YoNumber;

public final class WindDirection extends YoNumber {
	
	public boolean variable;

	public WindDirection()
	{
		super();
		
		// A new direction starts with error "notProvided" and a NaN value, so it reads as absent
		// until a value is set.
		error = "notProvided";
	}
	
	public void clear()
	{
		super.clear();
		// The flag is reset too, so a reused instance does not keep an earlier variable state.
		variable = false;
	}

	public void fillMap(Map<String, JsonElement> map) {
		Intrinsics.checkParameterIsNotNull(map, "map");
		super.fillMap(map);
		JsonUtils.put(map, "variable", this.variable, false);
	}	
	
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		// A null object or a missing key leaves variable false, matching the state after clear.
		this.variable = (json != null) && JsonUtil.getBoolean(json, "variable", false);
	}
	
	public final void setContent(WindDirection other) {
		Intrinsics.checkParameterIsNotNull(other, "p");
		super.setNumber(other);
		this.variable = other.variable;
	}

	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putBoolean(json, "variable", this.variable);
		return json;
	}
	public void reflectJson(JsonObject json) {
		super.reflectJson(json);
		this.variable = (json != null) && JsonUtils.getBoolean(json, "variable", false);
	}
}
