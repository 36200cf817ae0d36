/*
 * Carries a mist type string on top of the shared data entity state. It reads and writes that
 * string under "type" for both JSON object kinds.
 */
package yo.lib.model.weather.model.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.json.JsonUtils;

import yo.lib.model.yodata.YoDataEntity;

public final class Mist extends YoDataEntity {
    public String type;

    public Mist() {
        // A new mist counts as not provided until data is loaded or copied into it.
        this.error = "notProvided";
    }

    @Override
    public void clear() {
        super.clear();
        this.type = null;
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonUtils.putValue(map, "type", this.type);
    }

    @Override
    public void reflectJson(JSONObject object) {
        super.reflectJson(object);
        // A null object sets the type to null rather than keeping the old value.
        this.type = object != null ? JsonUtil.getString(object, "type") : null;
    }

    public final void setContent(Mist mist) {
        super.setDataEntity(mist);
        this.type = mist.type;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putString(json, "type", this.type);
        return json;
    }

    @Override
    public String toString() {
        // Prints only the type, not the inherited entity fields.
        return "type=" + this.type;
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        this.type = json != null ? JsonUtils.getString(json, "type") : null;
    }
}
