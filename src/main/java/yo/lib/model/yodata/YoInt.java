/*
 * Holds an int beside the base error and source. Every read falls back to 0 when the key is
 * missing or is not a whole-number string, so 0 alone does not show whether data was present.
 * isProvided is the base test on the error marker, and setValue and interpolate both set error to
 * null.
 */
package yo.lib.model.yodata;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.json.JsonUtils;

public final class YoInt extends YoDataEntity {
	public int value;

	public void clear()
	{
		super.clear();
		this.value = 0;
	}

	@Override
    public void deserialize(JsonDecoder decoder, JsonObject node) {
		Intrinsics.checkParameterIsNotNull(decoder, "decoder");
		Intrinsics.checkParameterIsNotNull(node, "node");
		super.deserialize(decoder, node);
		// The cast needs "value" to be a primitive; an object or array there throws
		// ClassCastException.
		JsonPrimitive element = (JsonPrimitive) node.get("value");

		if (element != null) {
			try {
				// getInt throws NumberFormatException on text such as "12.5" or "abc", and the
				// catch turns that into 0.
				this.value = JsonElementKt.getInt(element);
			} catch (NumberFormatException e) {
				this.value = 0;
			}
		} else {
			this.value = 0;
		}
	}

	@Override
    public void fillMap(Map<String, JsonElement> map) {
		Intrinsics.checkParameterIsNotNull(map, "map");
		super.fillMap(map);
		JsonUtils.put(map, "value", this.value);
	}
	
	public final int getValue() {
		return this.value;
	}
	
	public final void interpolate(YoInt n2, float f) {
		Intrinsics.checkParameterIsNotNull(n2, "n2");
		// Both ints are widened to float for the blend. For example, value 10, n2 20 and f 0.25
		// give 12.5, which the cast truncates to 12; -12.5 would truncate toward zero to -12.
		float tryValue = this.value;
		float tryN2Value = n2.value;
		if ((Float.isNaN(tryValue)) || (Float.isNaN(tryN2Value))) {
			return;
		}
		this.value = ((int) (tryValue + f * (tryN2Value - tryValue)));
		// A null error marks the blended value as provided under the base isProvided rule.
		this.error = null;
	}
	
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		if (json == null) {
			this.value = 0;
		} else {
			// The value is read as text and parsed, so "7" gives 7 but "7.0" falls back to 0.
			String tryValue = JsonUtil.getString(json, "value");
			if (tryValue == null) {
				this.value = 0;
			} else {
				try {
					this.value = Integer.parseInt(tryValue);
				} catch (NumberFormatException e) {
					this.value = 0;
				}
			}
		}
	}
	
	public final void setNumber(YoInt n) {
		Intrinsics.checkParameterIsNotNull(n, "p");
		this.value = n.getValue();
		this.error = n.error;
		this.source = n.source;
	}
	
	public final void setValue(int value) {
		this.value = value;
		this.error = null;
	}
	
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putInt(json, "value", this.value);
		return json;
	}
	
	public String toString() {
		if (this.error == null) {
			// With no error the int prints as a float, so 7 shows as "7.0". Otherwise the text
			// reads like "7, error  notAvailable", with two spaces before the marker.
			return String.valueOf((float) getValue());
		}
		CharSequence tryText = new StringBuilder().append(getValue()).append(", error ").append(' ').append(this.error);
		String str = tryText.toString();
		Intrinsics.checkExpressionValueIsNotNull(str, "text.toString()");
		return str;
	}
	
	public void reflectJson(JsonObject json) {
		super.reflectJson(json);
		if (json == null) {
			this.value = 0;
		} else {
			String tryValue = JsonUtils.getString(json, "value");
			if (tryValue == null) {
				this.value = 0;
			} else {
				try {
					this.value = Integer.parseInt(tryValue);
				} catch (NumberFormatException e) {
					this.value = 0;
				}
			}
		}
	}
}
