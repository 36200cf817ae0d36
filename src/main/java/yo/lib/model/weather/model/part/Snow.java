/*
 * Snow cover that serializes through both JSON libraries in use, org.json JSONObject and kotlinx
 * JsonObject, each reading and writing the level key next to the base entity's fields.
 */
package yo.lib.model.weather.model.part;

import java.util.Map;

import kotlin.jvm.internal.FloatCompanionObject;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.json.JsonUtils;

import yo.lib.model.yodata.YoDataEntity;

/**
 * Snow cover; level is the snow depth, NaN when unknown.
 */
public final class Snow extends YoDataEntity {
    public float level;

    public Snow() {
        // Starts not provided with an unknown level; clear() returns the level to NaN.
        this.error = "notProvided";
        this.level = FloatCompanionObject.INSTANCE.getNaN();
    }

    @Override
    public void clear() {
        super.clear();
        this.level = FloatCompanionObject.INSTANCE.getNaN();
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonUtils.putValue(map, "level", this.level);
    }

    @Override
    public void reflectJson(JSONObject object) {
        super.reflectJson(object);
        this.level = JsonUtil.getFloat(object, "level");
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        // Both reflectJson overloads read the same key that fillMap and toJson write, so data
        // written in one form reads back in the other.
        this.level = JsonUtils.getFloat(json, "level");
    }

    public final void setContent(Snow snow) {
        // Copies the base entity fields first, then the level.
        super.setDataEntity(snow);
        this.level = snow.level;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        // Widened to double for the org.json object.
        JsonUtil.putDouble(json, "level", (double) this.level);
        return json;
    }

    @Override
    public String toString() {
        // Prints only the level, not the base entity's fields.
        return "level=" + this.level;
    }
}
