/*
 * Reads and writes kotlinx.serialization JSON trees leniently. Getters return null, NaN or a
 * caller-supplied default instead of throwing when the element is null, is not an object, lacks
 * the key or holds a value of the wrong kind. Single-key lookups go through the private asObject
 * and asPrimitive casts. Slash-separated paths go through findElement, which recurses through
 * getJsonObject. The put methods edit a mutable map that is being assembled into an object, and
 * they remove the key rather than store an absent value, so a later getter falls back to its
 * default. Many public methods are plain aliases that forward to one of these.
 */
package rs.lib.mp.json;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * This set of functions provides more comfortable json access, returns default value instead of throwing exception
 */
public final class JsonUtils {
    /**
     * Singleton that the static methods use to reach the instance methods findElement and
     * hasContent.
     */
    public static final JsonUtils INSTANCE = new JsonUtils();

    private JsonUtils() {
    }

    public static final JsonElement getJsonElement(JsonElement element, String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        JsonObject obj;
        // Returns the raw child under name, of any kind, or null when element is null, is not an
        // object or has no such key; a JsonNull child is returned as it is, not as null.
        JsonElement targetObj = (element != null) && (obj = asObject(element)) != null ? obj.get(name) : null;
        return targetObj;
    }

    public static final String getString(JsonElement element, String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        // Delegates with a null default, so a missing key, a non-primitive value and a JSON null
        // all yield null.
        return getStringOr(element, name, (String)null);
    }

    /**
     * Falls back to Float.NaN when the key is missing or the value does not read as
     * a float.
     */
    public static final float getFloat(JsonElement element, String name) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        JsonObject obj;
        float result;
        JsonPrimitive prim;
        if ((element == null) || (obj = asObject(element)) == null || (prim = asPrimitive(obj.get(name))) == null) {
            result = Float.NaN;
        } else {
            // Parses the primitive's text content, so both 2.5 and the string "2.5" give 2.5,
            // while "abc" gives null and therefore NaN.
            Float value = JsonElementKt.getFloatOrNull(prim);
            if (value == null) {
                result = Float.NaN;
            } else {
                result = value;
            }
        }

        return result;
    }

    public static final JsonObject getJsonObject(JsonElement element, String path) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        // Resolves path through findElement and keeps the result only if it is an object, so a
        // path that ends at a primitive or an array gives null.
        JsonElement found = INSTANCE.findElement(element, path);
        return found != null ? asObject(found) : null;
    }

    public final JsonElement findElement(JsonElement element, String path) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        // Splits at the first slash only and recurses on the rest, and each step must be an
        // object. For {"a":{"b":1}}, "a/b" runs getJsonObject(getJsonObject(root,"a"),"b"), and
        // the outer getJsonObject turns 1 into null. So multi-segment paths reach only objects,
        // while a single segment such as "a" returns any kind of element.
        int index = path.indexOf("/");
        if (index != -1) {
            String first = path.substring(0, index);
            Intrinsics.checkExpressionValueIsNotNull(first, "(this as java.lang.Strin…ing(startIndex, endIndex)");
            String last = path.substring(index + 1);
            Intrinsics.checkExpressionValueIsNotNull(last, "(this as java.lang.String).substring(startIndex)");
            // A missing segment makes the inner call return null, and the outer call then returns
            // null through the element-null check below.
            return getJsonObject(getJsonObject(element, first), last);
        }

        if (element != null) {
            JsonObject obj = asObject(element);
            if (obj != null) {
                return (JsonElement)obj.get(path);
            }
        }

        return null;
    }

    public static final String toPrettyString(JsonElement element) {
        if (element == null) {
            return "null";
        } else {
            // Builds a fresh Json instance on each call, copying Json.Default's settings with
            // pretty printing turned on; a null element prints as the literal text null.
            Json jsonString = JsonKt.Json(Json.Default, builder -> { builder.setPrettyPrint(true); return Unit.INSTANCE; });
            return jsonString.encodeToString(JsonElement.Companion.serializer(), element);
        }
    }

    public static final String toJsonString(JsonElement e) {
        Intrinsics.checkParameterIsNotNull(e, "e");
        // Compact single-line output from the default configuration; unlike toPrettyString, a null
        // element is rejected by the parameter check.
        Json jsonString = Json.Default;
        return jsonString.encodeToString(JsonElement.Companion.serializer(), e);
    }

    public static final String getStringOr(JsonElement element, String name, String defaultValue) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        JsonObject obj;
        JsonPrimitive prim;
        if (element != null && (obj = asObject(element)) != null && (prim = asPrimitive(obj.get(name))) != null) {
            // getContentOrNull yields null for a JSON null, so {"k":null} returns defaultValue;
            // numbers and booleans come back as their text, so 5 gives "5".
            String value = JsonElementKt.getContentOrNull(prim);
            if (value != null) {
                return value;
            }
        }

        return defaultValue;
    }

    public static final int getInt(JsonElement element, String name, int defaultValue) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        JsonObject obj;
        JsonPrimitive prim;
        if (element != null && (obj = asObject(element)) != null && (prim = asPrimitive(obj.get(name))) != null) {
            // The text content must parse as an int: 7 and "7" give 7, while 7.5 or a value
            // outside the int range gives defaultValue.
            Integer value = JsonElementKt.getIntOrNull(prim);
            if (value != null) {
                return value;
            }
        }

        return defaultValue;
    }

    public static final boolean getBoolean(JsonElement element, String name, boolean defaultValue) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        JsonObject obj;
        JsonPrimitive prim;
        if (element != null && (obj = asObject(element)) != null && (prim = asPrimitive(obj.get(name))) != null) {
            // Reads the primitive's content as a boolean; content that does not read as one gives
            // defaultValue.
            Boolean value = JsonElementKt.getBooleanOrNull(prim);
            if (value != null) {
                return value;
            }
        }

        return defaultValue;
    }

    /**
     * An element that is not an object may throw here, because getJsonObject is used without a null check.
     */
    public final boolean hasContent(JsonElement element) {
        // Null gives false; an object gives true only when it holds at least one key.
        if (element == null) {
            return false;
        } else {
            return !JsonElementKt.getJsonObject(element).isEmpty();
        }
    }

    public static final void putObject(Map<String, JsonElement> map, String key, JsonObject value) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // A null value removes the key, so the built object never holds an explicit JSON null
        // under it.
        if (value != null) {
            map.put(key, value);
        } else {
            map.remove(key);
        }
    }

    public static final void putJsonElement(Map<String, JsonElement> map, String key, JsonElement jsonElement) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Same removal rule as putObject, for elements of any kind.
        if (jsonElement != null) {
            map.put(key, jsonElement);
        } else {
            map.remove(key);
        }
    }

    public static final void putString(Map<String, JsonElement> map, String key, String value) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Null removes the key; otherwise the text is stored as a JSON string primitive.
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, JsonElementKt.JsonPrimitive(value));
        }
    }

    public static final void putInt(Map<String, JsonElement> map, String key, int value) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Stores the value unconditionally; no int value removes the key.
        map.put(key, JsonElementKt.JsonPrimitive(Integer.valueOf(value)));
    }

    public static final void putDouble(Map<String, JsonElement> map, String key, double value) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // NaN removes the key, which matches getFloat's NaN fallback for a missing key.
        if (Double.isNaN(value)) {
            map.remove(key);
        } else {
            // Stores the number as a JSON string, not a JSON number: 1.5 is written as "1.5".
            // getFloat still reads it back because it parses the text content.
            map.put(key, JsonElementKt.JsonPrimitive(String.valueOf(value)));
        }
    }

    public static final void putBoolean(Map<String, JsonElement> map, String key, boolean value, boolean defaultValue) {
        Intrinsics.checkParameterIsNotNull(map, "map");
        Intrinsics.checkParameterIsNotNull(key, "key");
        // Only a value that differs from defaultValue is written. With defaultValue false, true
        // stores true and false removes the key, so getBoolean with the same default restores
        // either value.
        if (value == defaultValue) {
            map.remove(key);
        } else {
            map.put(key, JsonElementKt.JsonPrimitive(Boolean.valueOf(value)));
        }
    }

    public static final JsonElement parse(String text) {
        Intrinsics.checkParameterIsNotNull(text, "text");
        Json jsonString = Json.Default;
        // Unlike the getters, this throws on malformed text instead of returning a default.
        return jsonString.parseToJsonElement(text);
    }

    private static JsonObject asObject(JsonElement element) {
        // Cast that tolerates null: null or any non-object element gives null.
        return element instanceof JsonObject ? (JsonObject) element : null;
    }

    private static JsonPrimitive asPrimitive(JsonElement element) {
        return element instanceof JsonPrimitive ? (JsonPrimitive) element : null;
    }

    /**
     * Forwarding alias; like the other one-line wrappers below, it adds no behaviour of its own.
     */
    public static final JsonElement getElement(JsonElement element, String name) {
        return getJsonElement(element, name);
    }

    /**
     * Path lookup; with several segments the result can only be an object, as findElement shows.
     */
    public static final JsonElement getByPath(JsonElement element, String path) {
        return INSTANCE.findElement(element, path);
    }

    public static final JsonObject getObject(JsonElement element, String path) {
        return getJsonObject(element, path);
    }

    public static final JsonObject findObject(JsonElement element, String path) {
        return getJsonObject(element, path);
    }

    public static final String findString(JsonElement element, String name) {
        return getString(element, name);
    }

    public static final int getIntOrDefault(JsonElement element, String name, int defaultValue) {
        return getInt(element, name, defaultValue);
    }

    public static final JsonArray getArray(JsonElement element, String name) {
        // Returns the child only when it is a JsonArray; an object, a primitive or a missing key
        // gives null.
        JsonElement found = getJsonElement(element, name);
        return found instanceof JsonArray ? (JsonArray) found : null;
    }

    public static final JsonArray getJsonArray(JsonElement element, String name) {
        return getArray(element, name);
    }

    public static final boolean hasValues(JsonElement element) {
        return INSTANCE.hasContent(element);
    }

    public static final String stringify(JsonElement e) {
        return toJsonString(e);
    }

    public static final String serialize(JsonElement e) {
        return toJsonString(e);
    }

    public static final void put(Map<String, JsonElement> map, String key, String value) {
        putString(map, key, value);
    }

    public static final void put(Map<String, JsonElement> map, String key, int value) {
        putInt(map, key, value);
    }

    public static final void put(Map<String, JsonElement> map, String key, float value) {
        // Same rule as putDouble, applied to floats: NaN removes the key, and any other value is
        // stored as a JSON string through String.valueOf.
        if (Float.isNaN(value)) {
            map.remove(key);
        } else {
            map.put(key, JsonElementKt.JsonPrimitive(String.valueOf(value)));
        }
    }

    public static final void put(Map<String, JsonElement> map, String key, boolean value, boolean defaultValue) {
        putBoolean(map, key, value, defaultValue);
    }

    public static final void put(Map<String, JsonElement> map, String key, JsonElement value) {
        putJsonElement(map, key, value);
    }

    public static final void putValue(Map<String, JsonElement> map, String key, String value) {
        putString(map, key, value);
    }

    public static final void putValue(Map<String, JsonElement> map, String key, int value) {
        putInt(map, key, value);
    }

    /**
     * Same behaviour as put(map, key, float).
     */
    public static final void putValue(Map<String, JsonElement> map, String key, float value) {
        if (Float.isNaN(value)) {
            map.remove(key);
        } else {
            map.put(key, JsonElementKt.JsonPrimitive(String.valueOf(value)));
        }
    }

    public static final void putValue(Map<String, JsonElement> map, String key, boolean value, boolean defaultValue) {
        putBoolean(map, key, value, defaultValue);
    }

    public static final void putValue(Map<String, JsonElement> map, String key, JsonElement value) {
        putJsonElement(map, key, value);
    }

    public static final void setString(Map<String, JsonElement> map, String key, String value) {
        putString(map, key, value);
    }

    public static final void setJson(Map<String, JsonElement> map, String key, JsonElement value) {
        putJsonElement(map, key, value);
    }
}
