/*
 * Exercises JsonUtils reading by slash-separated paths with typed fallbacks. It also checks
 * writing with put, which leaves out default values, nulls and NaN.
 */
package rs.lib.mp.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import org.junit.Test;

public class JsonUtilsTest {

    @Test
    public void readsPathsAndFallsBackToDefaults() {
        JsonElement json = JsonUtils.parse("{\"weather\":{\"updateTime\":{\"value\":\"2020-01-01\"},\"t\":\"1.5\"},\"n\":3}");
        assertEquals("2020-01-01", JsonUtils.getString(JsonUtils.getJsonObject(json, "weather/updateTime"), "value"));
        // A number stored as the string "1.5" still reads as a float.
        assertEquals(1.5f, JsonUtils.getFloat(JsonUtils.getJsonObject(json, "weather"), "t"), 0f);
        // A missing float key gives NaN, not zero.
        assertTrue(Float.isNaN(JsonUtils.getFloat(json, "missing")));
        assertEquals(3, JsonUtils.getInt(json, "n", -1));
        // The key holds an object, not an int, so the given default -1 comes back.
        assertEquals(-1, JsonUtils.getInt(json, "weather", -1));
        // The path ends at a string rather than an object, which yields null.
        assertNull(JsonUtils.getJsonObject(json, "weather/t"));
    }

    @Test
    public void putDropsDefaultsNullsAndNaN() {
        Map<String, JsonElement> map = new LinkedHashMap<>();
        JsonUtils.put(map, "a", "x");
        // The last argument is the default. A value equal to it, like false on the next line, is
        // not written.
        JsonUtils.put(map, "flag", true, false);
        JsonUtils.put(map, "off", false, false);
        JsonUtils.put(map, "nan", Float.NaN);
        JsonUtils.put(map, "f", 0.1f);
        // Putting null under an existing key removes it, so "a" is missing from the output.
        JsonUtils.put(map, "a", (String) null);
        // Floats come out as quoted strings, and keys keep their insertion order from the
        // LinkedHashMap.
        assertEquals("{\"flag\":true,\"f\":\"0.1\"}", JsonUtils.toJsonString(new JsonObject(map)));
    }
}
