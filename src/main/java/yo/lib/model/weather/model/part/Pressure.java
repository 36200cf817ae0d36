/*
 * Extends a number with a pressure trend and a sea-level value. Both are NaN on creation and after
 * clear. Each serializer, reader and setContent handles them alongside the inherited number under
 * the keys "trend" and "valueSea".
 */
package yo.lib.model.weather.model.part;

import java.util.Map;

import kotlin.jvm.internal.FloatCompanionObject;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.json.JsonUtils;

import yo.lib.model.yodata.YoNumber;

public final class Pressure extends YoNumber {
    private float valueSea;
    /**
     * NaN marks an unknown trend. It is set here inline, while valueSea is set in the constructor.
     */
    public float trend = FloatCompanionObject.INSTANCE.getNaN();

    public Pressure() {
        this.valueSea = FloatCompanionObject.INSTANCE.getNaN();
    }

    @Override
    public void clear() {
        super.clear();
        this.trend = FloatCompanionObject.INSTANCE.getNaN();
        this.valueSea = FloatCompanionObject.INSTANCE.getNaN();
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonUtils.putValue(map, "trend", this.trend);
        JsonUtils.putValue(map, "valueSea", this.valueSea);
    }

    public final float getValueSea() {
        return this.valueSea;
    }

    @Override
    public void reflectJson(JSONObject object) {
        super.reflectJson(object);
        // Both extra fields are replaced on every read, so a missing key overwrites any earlier
        // value.
        this.trend = JsonUtil.getFloat(object, "trend");
        this.valueSea = JsonUtil.getFloat(object, "valueSea");
    }

    public final void setContent(Pressure pressure) {
        // The inherited number is copied first, then the two extra fields.
        super.setNumber(pressure);
        this.trend = pressure.trend;
        this.valueSea = pressure.valueSea;
    }

    public final void setValueSea(float valueSea) {
        this.valueSea = valueSea;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putDouble(json, "trend", (double) this.trend);
        JsonUtil.putDouble(json, "valueSea", (double) this.valueSea);
        return json;
    }

    @Override
    public String toString() {
        // Appends the trend and sea-level value after the inherited text, even when they are NaN.
        return super.toString() + ", trend  " + this.trend + ", valueSea=" + this.valueSea;
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        this.trend = JsonUtils.getFloat(json, "trend");
        this.valueSea = JsonUtils.getFloat(json, "valueSea");
    }
}
