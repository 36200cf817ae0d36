/*
 * Wind reading made of three sub-readings; clear, fillMap, reflectJson and setContent each walk
 * speed, direction and gusts in the same order, so a field added here has to join all four. In
 * each of them the base class handles the entity's own fields first.
 */
package yo.lib.model.weather.model.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

import yo.lib.model.yodata.YoDataEntity;
import yo.lib.model.yodata.YoNumber;

/**
 * Wind reading: speed, direction and gusts, each read from its own sub-object of "wind".
 */
public final class Wind extends YoDataEntity {
    public final WindSpeed speed = new WindSpeed();
    public final WindDirection direction = new WindDirection();
    /**
     * Gusts are a plain number, unlike speed and direction, which have their own types.
     */
    public final YoNumber gustsSpeed = new YoNumber();

    public Wind() {
        // New readings start as not provided.
        this.error = "notProvided";
    }

    @Override
    public void clear() {
        super.clear();
        this.speed.clear();
        this.direction.clear();
        this.gustsSpeed.clear();
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        JsonUtils.put(map, "speed", this.speed.toJsonObject());
        JsonUtils.put(map, "direction", this.direction.toJsonObject());
        JsonUtils.put(map, "gustsSpeed", this.gustsSpeed.toJsonObject());
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        this.speed.reflectJson(JsonUtils.getObject(json, "speed"));
        this.direction.reflectJson(JsonUtils.getObject(json, "direction"));
        // A missing sub-object passes null on to that part's reflectJson.
        this.gustsSpeed.reflectJson(JsonUtils.getObject(json, "gustsSpeed"));
    }

    public final void setContent(Wind wind) {
        super.setDataEntity(wind);
        this.speed.setContent(wind.speed);
        this.direction.setContent(wind.direction);
        this.gustsSpeed.setNumber(wind.gustsSpeed);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("speed  ").append(this.speed).append("\n");
        sb.append("direction  ").append(this.direction);
        // Variable wind is marked by the word "variable" after the direction value.
        if (this.direction.variable) sb.append(" variable");
        // Gusts are printed only when provided, so a reading without gusts prints two lines.
        if (this.gustsSpeed.isProvided()) sb.append("\ngusts  ").append(this.gustsSpeed);
        return sb.toString();
    }
}
