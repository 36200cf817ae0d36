/*
 * Describes precipitation as a mode string plus probability, intensity, rate, daily total and a
 * nested Snow entity. The same fields go to and from org.json objects and kotlinx JSON through the
 * reflectJson, toJson and fillMap overloads, under the keys "mode", "probability", "intensity",
 * "rate", "daily_total" and "snow". clear and setContent reset or copy every field, and the nested
 * snow is updated in place, not replaced.
 */
package yo.lib.model.weather.model.part;

import java.util.Map;

import kotlin.jvm.internal.FloatCompanionObject;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.json.JsonUtils;
import rs.lib.util.CoreUtils;

import yo.lib.model.yodata.YoDataEntity;

public final class Precipitation extends YoDataEntity {
    private float dailyTotal;
    public String intensity;
    public String mode;
    public float probability;
    public float rate;
    public Snow snow;

    public Precipitation() {
        // A new precipitation counts as not provided until data arrives.
        this.error = "notProvided";
        this.probability = FloatCompanionObject.INSTANCE.getNaN();
        // The Snow object is created once and reused. clear, setContent and reflectJson update it
        // in place.
        this.snow = new Snow();
    }

    @Override
    public void clear() {
        super.clear();
        this.mode = null;
        this.probability = FloatCompanionObject.INSTANCE.getNaN();
        this.intensity = null;
        this.rate = FloatCompanionObject.INSTANCE.getNaN();
        this.dailyTotal = FloatCompanionObject.INSTANCE.getNaN();
        // Clearing cascades into the nested snow, so a cleared object serializes no snow block.
        this.snow.clear();
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonUtils.putValue(map, "mode", this.mode);
        JsonUtils.putValue(map, "probability", this.probability);
        JsonUtils.putValue(map, "intensity", this.intensity);
        JsonUtils.putValue(map, "rate", this.rate);
        JsonUtils.putValue(map, "daily_total", this.dailyTotal);
        // Snow is written only when it is provided and its level is a number. A provided snow with
        // a NaN level is dropped from the output.
        if (this.snow.isProvided() && !Float.isNaN(this.snow.level)) {
            JsonUtils.putValue(map, "snow", this.snow.toJsonObject());
        }
    }

    /**
     * True for any non-null mode other than "no", including strings outside the rain, snow and
     * hail codes. isPrecipitation is narrower.
     */
    public final boolean have() {
        String mode = this.mode;
        return mode != null && !CoreUtils.areEqual(mode, "no");
    }

    public final boolean isHail() {
        return CoreUtils.areEqual(this.mode, "hail");
    }

    /**
     * Only the three known codes count. For example, a mode of "fog" makes have() true but this
     * false.
     */
    public final boolean isPrecipitation() {
        return isRain() || isSnow() || isHail();
    }

    public final boolean isRain() {
        return CoreUtils.areEqual(this.mode, "rain");
    }

    public final boolean isSnow() {
        return CoreUtils.areEqual(this.mode, "snow");
    }

    @Override
    public void reflectJson(JSONObject object) {
        super.reflectJson(object);
        String intensityValue = null;
        // With a null object the mode and intensity become null. The float fields are read through
        // JsonUtil regardless.
        this.mode = object != null ? JsonUtil.getString(object, "mode") : null;
        this.probability = JsonUtil.getFloat(object, "probability");
        if (object != null) {
            intensityValue = JsonUtil.getString(object, "intensity");
        }
        this.intensity = intensityValue;
        this.rate = JsonUtil.getFloat(object, "rate");
        this.dailyTotal = JsonUtil.getFloat(object, "daily_total");
        this.snow.reflectJson(JsonUtil.getObject(object, "snow", false));
    }

    public final void setContent(Precipitation precipitation) {
        super.setDataEntity(precipitation);
        this.mode = precipitation.mode;
        this.probability = precipitation.probability;
        this.intensity = precipitation.intensity;
        this.rate = precipitation.rate;
        this.dailyTotal = precipitation.dailyTotal;
        // Snow copies its content into the existing instance, so the two precipitations never
        // share a Snow.
        this.snow.setContent(precipitation.snow);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putString(json, "mode", this.mode);
        JsonUtil.putDouble(json, "probability", (double) this.probability);
        JsonUtil.putString(json, "intensity", this.intensity);
        JsonUtil.putDouble(json, "rate", (double) this.rate);
        JsonUtil.putDouble(json, "daily_total", (double) this.dailyTotal);
        if (this.snow.isProvided() && !Float.isNaN(this.snow.level)) {
            JsonUtil.putObject(json, "snow", this.snow.toJson());
        }
        return json;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mode  ");
        sb.append(this.mode);
        sb.append("\n");
        if (!Float.isNaN(this.probability)) {
            sb.append("probability  ");
            sb.append(this.probability);
            sb.append("\n");
        }
        if (this.intensity != null) {
            sb.append("intensity  ");
            sb.append(this.intensity);
            sb.append("\n");
        }
        if (!Float.isNaN(this.rate)) {
            sb.append("rate  ");
            sb.append(this.rate);
            sb.append("\n");
        }
        if (!Float.isNaN(this.dailyTotal)) {
            sb.append("dailyTotal  ");
            sb.append(this.dailyTotal);
            sb.append("\n");
        }
        Snow snow = this.snow;
        // Snow is printed whenever it is provided, even with a NaN level that the serializers
        // skip.
        if (snow.isProvided()) {
            sb.append("snow  ");
            sb.append(snow.toString());
        }
        return sb.toString();
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        String intensityValue = null;
        this.mode = json != null ? JsonUtils.getString(json, "mode") : null;
        this.probability = JsonUtils.getFloat(json, "probability");
        if (json != null) {
            intensityValue = JsonUtils.getString(json, "intensity");
        }
        this.intensity = intensityValue;
        this.rate = JsonUtils.getFloat(json, "rate");
        this.dailyTotal = JsonUtils.getFloat(json, "daily_total");
        this.snow.reflectJson(JsonUtils.getObject(json, "snow"));
    }
}
