/*
 * Provider link stored as a single url string, read from and written to a JSON object under the
 * "url" key.
 */
package yo.lib.model.weather.model.part;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.json.JsonUtils;

/**
 * Link to the provider's web page for the location.
 */
public final class WeatherLink {
    private String url;

    public final String getUrl() {
        return this.url;
    }

    public final void readJson(JsonObject json) {
        // Each read replaces any earlier url.
        this.url = JsonUtils.getString(json, "url");
    }

    public final JsonObject toJsonObject() {
        // LinkedHashMap keeps insertion order in the written object.
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonUtils.put(map, "url", this.url);
        return new JsonObject(map);
    }
}
