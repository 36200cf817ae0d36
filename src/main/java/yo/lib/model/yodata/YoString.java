/*
 * Holds an optional string, where null means no data; isProvided tests the value, not the error
 * marker. Every read from either JSON form ends in setValue, which sets error to null even when
 * the string is absent, so the error read by super is replaced. setString copies value, error and
 * source as they stand.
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

public class YoString extends YoDataEntity {

  public boolean isProvided() {
    return this.value != null;
  }

  private String value;

  public YoString() {
  }

  public final String getValue() {
    return this.value;
  }

  public final void setValue(String value) {
    this.value = value;
    this.error = null;
  }

  public final void setString(YoString other) {
    Intrinsics.checkParameterIsNotNull(other, "p");
    this.value = other.value;
    this.error = other.error;
    this.source = other.source;
  }

  public String toString() {
    String tryValue = this.value;
    if (tryValue == null) {
      // An absent value prints as the text "null" instead of returning null.
      tryValue = "null";
    }
    return tryValue;
  }

  @Override
  public void clear()
  {
    super.clear();
    // super sets error to "notProvided", then setValue sets it to null, so a cleared string has a
    // null value and a null error.
    this.setValue(null);
  }

  public void reflectJson(JSONObject json) {
    super.reflectJson(json);
    this.setValue(json != null ? JsonUtil.getString(json, "value") : null);
  }

  public JSONObject toJson() {
    JSONObject json = super.toJson();
    JsonUtil.putString(json, "value", this.value);
    return json;
  }

  @Override
  public void deserialize(JsonDecoder decoder, JsonObject node)
  {
    Intrinsics.checkParameterIsNotNull(decoder, "decoder");
    Intrinsics.checkParameterIsNotNull(node, "node");
    super.deserialize(decoder, node);
        // The cast needs a primitive. When the key is absent, the previous value stays and error
        // keeps what super.deserialize set.
        JsonPrimitive tryValue = (JsonPrimitive) node.get("value");
        if (tryValue != null) {
            this.setValue(decoder.getJson().decodeFromJsonElement(BuiltinSerializersKt.serializer(StringCompanionObject.INSTANCE), tryValue));
        }
  }

  @Override
  public void reflectJson(JsonObject json)
  {
    super.reflectJson(json);
    // A null object gives a null value, and error ends up null as well.
    setValue(json != null ? JsonUtils.getString(json, "value") : null);
  }

  @Override
  public void fillMap(Map<String, JsonElement> map) {
       Intrinsics.checkParameterIsNotNull(map, "map");
       super.fillMap(map);
       // A null value is passed on to JsonUtils.put as it is.
       JsonUtils.put(map, "value", value);
  }
}
