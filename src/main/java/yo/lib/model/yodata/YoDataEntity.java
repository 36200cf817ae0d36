/*
 * Base for the yodata holders: it keeps an error marker and a source name and moves them to and
 * from kotlinx JSON and org.json. Subclasses override each step, call super first and then add
 * their own "value" key. The marker "notProvided" means no data. Both writers skip error and
 * source when error is null or that marker, so only a real error reaches the output.
 */
package yo.lib.model.yodata;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonObject;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.json.JsonUtils;

public class YoDataEntity {
	public String error;
	public String source;

	public String toString() {
		return "YoDataEntity";
	}

	public boolean isProvided() {
		// Only the exact marker counts as absent; a null error, which subclass setValue methods
		// leave behind, counts as provided.
		return !Intrinsics.areEqual(this.error, "notProvided");
	}

	public void clear() {
		this.error = "notProvided";
		this.source = null;
	}

	public void deserialize(JsonDecoder decoder, JsonObject node) {
		Intrinsics.checkParameterIsNotNull(decoder, "decoder");
		Intrinsics.checkParameterIsNotNull(node, "node");
		JsonElement tryError = node.get("error");
		if (tryError != null) {
			this.error = decoder.getJson().decodeFromJsonElement(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE), tryError);
		} else {
			// A missing "error" key clears error to null, but a missing "source" key leaves source
			// as it was.
			this.error = null;
		}
		JsonElement trySource = node.get("source");
		if (trySource != null) {
			this.source = decoder.getJson().decodeFromJsonElement(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE), trySource);
		}
	}

	public void fillMap(Map<String, JsonElement> map) {
		Intrinsics.checkParameterIsNotNull(map, "map");
		// source is written only alongside a real error.
		if ((this.error != null) && (!Intrinsics.areEqual(this.error, "notProvided"))) {
			JsonUtils.put(map, "error", this.error);
			JsonUtils.put(map, "source", this.source);
		}
	}

	public void reflectJson(JSONObject json) {
		String str = null;
		if (json == null) {
			// A null object resets both fields to the same no-data state as clear.
			this.error = "notProvided";
			this.source = null;
		} else {
			String tryError = JsonUtil.getString(json, "error");
			this.error = (tryError != null ? tryError : str);
			this.source = JsonUtil.getString(json, "source");
		}
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		if ((this.error != null) && (!Intrinsics.areEqual(this.error, "notProvided"))) {
			JsonUtil.putString(json, "error", this.error);
			JsonUtil.putString(json, "source", this.source);
		}
		return json;
	}

	public final JsonObject toJsonObject() {
		Map map = new LinkedHashMap();
		fillMap(map);

		if (map.isEmpty()) {
			// Returns null rather than an empty object when no step added a key, for example when
			// error is null and no subclass adds a value.
			return null;
		}
		return new JsonObject(map);
	}

	public void reflectJson(JsonObject json) {
		if (json == null) {
			this.error = "notProvided";
			this.source = null;
			return;
		}
		String str = null;
		String tryError = JsonUtils.getString(json, "error");
		this.error = (tryError != null ? tryError : str);

		this.source = JsonUtils.getString(json, "source");
	}

	public final void setDataEntity(YoDataEntity other) {
		Intrinsics.checkParameterIsNotNull(other, "p");
		this.error = other.error;
		this.source = other.source;
	}
}
