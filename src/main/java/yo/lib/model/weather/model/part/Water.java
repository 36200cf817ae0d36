/*
 * Water reading whose only content is the swimming temperature, a number nested under its own JSON
 * key; the entity counts as provided exactly when that number does, whatever the base error says.
 */
package yo.lib.model.weather.model.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

/**
 * Water near the location; holds the swimming temperature.
 */
public final class Water extends YoDataEntity {
    public final YoNumber swimmingTemperature = new YoNumber();

    public Water() {
        this.error = "notProvided";
    }

    @Override
    public boolean isProvided() {
        return this.swimmingTemperature.isProvided();
    }

    @Override
    public void clear() {
        super.clear();
        // The nested number must be cleared too, or isProvided() would stay true after clear().
        this.swimmingTemperature.clear();
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonUtils.put(map, "swimmingTemperature", this.swimmingTemperature.toJsonObject());
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        // A missing "swimmingTemperature" node passes null on to the number's reflectJson.
        this.swimmingTemperature.reflectJson(JsonUtils.getObject(json, "swimmingTemperature"));
    }

    public final void setContent(Water water) {
        super.setDataEntity(water);
        // Copies the base entity fields first, then the temperature through the number's own copy.
        this.swimmingTemperature.setNumber(water.swimmingTemperature);
    }

    @Override
    public String toString() {
        return "swimmingTemperature=" + this.swimmingTemperature;
    }
}
