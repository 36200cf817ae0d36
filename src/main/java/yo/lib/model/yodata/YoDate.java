/*
 * Holds a date as a long from DateUtil.parseDateTime. It also keeps the text it was parsed from
 * and writes that text, not the long, back as "value" in both JSON forms, so the output repeats
 * the input text.
 */
package yo.lib.model.yodata;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.time.DateUtil;

public final class YoDate extends YoDataEntity {
	public long value;
	// date text as it was read, written back unchanged
	private String dateString;

	public void clear()
	{
		super.clear();
		// 0 is also what a missing or null date text reads as.
		this.value = 0L;
	}

	@Override
    public void deserialize(JsonDecoder decoder, JsonObject node) {
		Intrinsics.checkParameterIsNotNull(decoder, "decoder");
		Intrinsics.checkParameterIsNotNull(node, "node");
		super.deserialize(decoder, node);
		// The cast needs "value" to be a primitive; an object or array there throws
		// ClassCastException.
		JsonPrimitive tryValue = (JsonPrimitive) node.get("value");
		if (tryValue != null) {
			String value = decoder.getJson().decodeFromJsonElement(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE), tryValue);
			dateString = value;
			// When the key is absent, both value and dateString keep what they held before this
			// call.
			this.value = (value != null ? DateUtil.parseDateTime(value) : 0L);
		}
	}

	public void fillMap(Map<String, JsonElement> map) {
		Intrinsics.checkParameterIsNotNull(map, "map");
		super.fillMap(map);
		JsonUtils.put(map, "value", this.dateString);
	}
	
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		String valueText = JsonUtil.getString(json, "value");
		this.dateString = valueText;
		// A null text gives value 0 and stores null as the text to write back.
		this.value = (valueText != null ? DateUtil.parseDateTime(valueText) : 0L);
	}
	
	public final void setDate(YoDate other) {
		Intrinsics.checkParameterIsNotNull(other, "p");
		this.value = other.value;
		this.error = other.error;
		this.source = other.source;
	}
	
	public JSONObject toJson() {
		JSONObject jo = super.toJson();
		JsonUtil.putString(jo, "value", this.dateString);
		return jo;
	}

	public String toString() {
		// stringPlus with "" turns a null display string into the text "null".
		return Intrinsics.stringPlus(DateUtil.toDisplayString(this.value), "");
	}
	
	public void reflectJson(JsonObject json) {
		super.reflectJson(json);
		String valueText = JsonUtils.getString(json, "value");
		this.dateString = valueText;
		this.value = (valueText != null ? DateUtil.parseDateTime(valueText) : 0L);
	}
}
