/*
 * Holds a wind speed as a YoNumber float plus a calm flag. Reading either JSON form with calm true
 * forces the speed to 0, whatever the "value" key held.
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

public final class WindSpeed extends YoNumber {
	
	public boolean calm;

	public WindSpeed()
	{
		super();
		
		// Starts in the same state as a direction: error "notProvided" and a NaN value.
		error = "notProvided";
	}
	
	public void clear()
	{
		super.clear();
		calm = false;
	}
	
	public void fillMap(Map<String, JsonElement> map) {
		Intrinsics.checkParameterIsNotNull(map, "map");
		super.fillMap(map);
		JsonUtils.put(map, "calm", this.calm, false);
	}	
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		// The flag is reset first, so an earlier calm does not survive reading an object without
		// the key.
		this.calm = false;
		// calm wind means zero speed
		if ((json != null) && (JsonUtil.getBoolean(json, "calm", false))) {
			this.calm = true;
			// setValue also clears error to null, so a calm reading counts as provided even when
			// "value" was absent.
			setValue(0.0F);
		}
	}
	
	public final void setContent(WindSpeed other) {
		Intrinsics.checkParameterIsNotNull(other, "p");
		super.setNumber(other);
		this.calm = other.calm;
	}

	public JSONObject toJson() {
		JSONObject obj = super.toJson();
		JsonUtil.putBoolean(obj, "calm", this.calm);
		return obj;
	}
	
	public void reflectJson(JsonObject json) {
		super.reflectJson(json);
		this.calm = false;
		if ((json != null) && (JsonUtils.getBoolean(json, "calm", false))) {
			this.calm = true;
			setValue(0.0F);
		}
	}
}
