/*
 * Holds a float that starts as NaN, and NaN means no data: isProvided here tests the value, not
 * the base error marker. Every write goes through setValue, which sets error to null, so the
 * marker is put back afterwards where it is needed (a null object in reflectJson) or copied
 * (setNumber). A missing or unparseable value reads as NaN. interpolate blends linearly only when
 * both ends hold numbers.
 */
package yo.lib.model.yodata;

import java.util.Map;

import kotlin.jvm.internal.FloatCompanionObject;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.json.JsonUtils;

public class YoNumber extends YoDataEntity {
	private float value;

	public YoNumber() {
		this.value = FloatCompanionObject.INSTANCE.getNaN();
	}
	
	public String toString() {
		if (this.error == null) {
			return String.valueOf(this.value);
		}
		CharSequence tryText = new StringBuilder().append(this.value).append(", error ").append(' ').append(this.error);
		String str = tryText.toString();
		Intrinsics.checkExpressionValueIsNotNull(str, "text.toString()");
		return str;
	}
	public boolean isProvided() {
		return !Float.isNaN(this.value);
	}
	
	public final boolean isNan() {
		return Float.isNaN(this.value);
	}
	
	public void clear() {
		super.clear();
		// super sets error to "notProvided", then setValue sets it to null, so a cleared number
		// has a NaN value and a null error.
		setValue(FloatCompanionObject.INSTANCE.getNaN());
	}
	
	public void deserialize(JsonDecoder decoder, JsonObject node) {
		Intrinsics.checkParameterIsNotNull(decoder, "decoder");
		Intrinsics.checkParameterIsNotNull(node, "node");
		super.deserialize(decoder, node);
		// The cast needs a primitive. When the key is absent, the old value stays and error keeps
		// whatever super.deserialize set.
		JsonPrimitive tryValue = (JsonPrimitive) node.get("value");
		if (tryValue != null) {
			Object value = decoder.getJson().decodeFromJsonElement(BuiltinSerializersKt.serializer(FloatCompanionObject.INSTANCE), tryValue);
			setValue(((Number) value).floatValue());
		}
	}
	public void fillMap(Map<String, JsonElement> map) {
		Intrinsics.checkParameterIsNotNull(map, "map");
		super.fillMap(map);
		JsonUtils.put(map, "value", this.value);
	}
	public final float getValue() {
		return this.value;
	}
	
	public final void interpolate(YoNumber n2, float f) {
		Intrinsics.checkParameterIsNotNull(n2, "n2");
		float tryValue = this.value;
		float tryN2Value = n2.value;
		// For example, 10 and 20 with f 0.5 give 15, and f 2 extrapolates to 30. If either end is
		// NaN, neither the value nor the error changes.
		if ((!Float.isNaN(tryValue)) && (!Float.isNaN(tryN2Value))) {
			setValue(tryValue + f * (tryN2Value - tryValue));
			this.error = null;
		}
	}
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		if (json == null) {
			setValue(FloatCompanionObject.INSTANCE.getNaN());
			// Set after setValue, because setValue has just cleared error to null.
			this.error = "notProvided";
		} else {
			String tryValue = JsonUtil.getString(json, "value");
			if (tryValue == null) {
				// Outside the null-object case, setValue replaces any error that super read from
				// the object with null.
				setValue(FloatCompanionObject.INSTANCE.getNaN());
				return;
			}
			try {
				setValue(Float.parseFloat(tryValue));
			} catch (NumberFormatException e) {
				setValue(FloatCompanionObject.INSTANCE.getNaN());
			}
		}
	}
	
	public final void setNumber(YoNumber n) {
		Intrinsics.checkParameterIsNotNull(n, "p");
		// The value is set first, then error and source are copied; otherwise setValue would leave
		// error null.
		setValue(n.value);
		this.error = n.error;
		this.source = n.source;
	}
	
	public final void setValue(float value) {
		this.value = value;
		this.error = null;
	}
	
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		// The float is widened to double for org.json, so 0.1f is written as 0.10000000149011612.
		JsonUtil.putDouble(json, "value", this.value);
		return json;
	}
	
	public void reflectJson(JsonObject json) {
		super.reflectJson(json);
		if (json == null) {
			setValue(FloatCompanionObject.INSTANCE.getNaN());
			this.error = "notProvided";
			return;
		}
		String tryValue = JsonUtils.getString(json, "value");
		if (tryValue == null) {
			setValue(FloatCompanionObject.INSTANCE.getNaN());
			return;
		}
		try {
			setValue(Float.parseFloat(tryValue));
		} catch (NumberFormatException e) {
			setValue(FloatCompanionObject.INSTANCE.getNaN());
		}
	}
}
