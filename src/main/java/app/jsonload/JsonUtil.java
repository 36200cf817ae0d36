/*
 * Null-tolerant helpers over org.json objects. Readers return a default, NaN or null instead of
 * throwing, and most writers ignore a null target and log JSONException rather than propagate it.
 * Nested values are addressed by slash-separated paths through getByPath, which can create missing
 * intermediate objects. getObject, getKeys, getOrCreateArray, resetObject and removeKey build on
 * it together with PathUtils' parent and last-segment helpers. The boolean, number and string
 * getters use the key as given and do not walk slash paths.
 */
package app.jsonload;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.DebugLog;

import rs.lib.core.Debug2;
import rs.lib.core.Log2;
import rs.lib.util.CoreUtils;
import rs.lib.util.PathUtils;

public class JsonUtil {

    public static JSONObject getObject(JSONObject container, String path) {
        return getObject(container, path, false);
    }

    /**
     * A non-object element makes the cast throw ClassCastException; an out-of-range index is
     * logged and gives null.
     */
    public static JSONObject getObject(JSONArray container, int index) {
        JSONObject result = (JSONObject) getItem(container, index);
        return (JSONObject) result;
    }

    /**
     * Returns the object's values, not its names, in names() order through toJSONArray; an object
     * with no entries gives an empty array, and a missing path gives null unless createDirs
     * creates it.
     */
    public static JSONArray getKeys(JSONObject json, String path, boolean createDirs) {
        JSONObject object = getObject(json, path, createDirs);
        if (object == null) {
            return null;
        }
        JSONArray names = object.names();
        try {
            return names == null ? new JSONArray() : object.toJSONArray(names);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
        return new JSONArray();
    }

    public static boolean getBool(JSONObject json, String path) {
        return getBoolean(json, path, false);
    }

    /**
     * A present value that getBoolean cannot read as a boolean is logged and gives defaultVal.
     */
    public static boolean getBoolean(JSONObject json, String path, boolean defaultVal) {
        if (json == null) {
            return defaultVal;
        }
        if (!json.has(path)) {
            return defaultVal;
        }
        try {
            return json.getBoolean(path);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
            return defaultVal;
        }
    }

    /**
     * A null path returns json itself. Segments are looked up in turn; with createDirs a missing
     * segment becomes a new empty JSONObject, so getByPath({}, "a/b", true) leaves {"a":{"b":{}}}
     * and returns the inner object. An intermediate value that is not an object stops the walk
     * with null.
     */
    public static Object getByPath(JSONObject json, String path, boolean createDirs) {
        Object jsonobj = null;
        if (json == null) {
            return null;
        }
        if (path == null) {
            return json;
        }
        try {
            // A single-segment path skips the split and never checks the value's type.
            if (path.indexOf("/") == -1) {
                jsonobj = json.has(path) ? json.get(path) : null;

                // Creation happens only when the key is absent; a stored JSON null is
                // JSONObject.NULL, not null, so it is returned rather than replaced.
                if (jsonobj == null && createDirs) {
                    jsonobj = new JSONObject();
                    json.put(path, jsonobj);
                }
                return jsonobj;
            }

            // split drops trailing empty strings, so "a/b/" walks like "a/b"; an empty middle
            // segment, as in "a//b", looks up the key "".
            String[] pathSegments = path.split("/");
            for (int i = 0; i < pathSegments.length; i++) {
                String pathSegment = pathSegments[i];

                jsonobj = json.has(pathSegment) ? json.get(pathSegment) : null;

                if (jsonobj == null && createDirs) {
                    jsonobj = new JSONObject();
                    json.put(pathSegment, jsonobj);
                }

                if (jsonobj == null) {
                    return null;
                }

                // Only intermediate values must be objects; the last one is returned whatever its
                // type.
                if (i != pathSegments.length - 1) {
                    if (!(jsonobj instanceof JSONObject)) {
                        DebugLog.logSevere("node is not JSONObject, path=" + pathSegment);
                        return null;
                    } else {
                        json = (JSONObject) jsonobj;
                    }
                }
            }
            return jsonobj;
        } catch (JSONException e) {
            DebugLog.logSevere(Log2.throwableToString(e));
        }
        return null;
    }

    public static Object getOptString(JSONObject json, String path) {
        return getStringOrDefault(json, path, (String) null);
    }

    public static Object getRaw(JSONObject json, String path) {
        return getByPath(json, path, false);
    }

    /**
     * Normalises the value at path to an array. An object found there is wrapped in a new
     * one-element array that is written back in its place, and an existing array is returned as
     * is. Any other value throws RuntimeException. A missing value gives null or, with createDirs,
     * a new empty array stored at the path.
     */
    public static JSONArray getOrCreateArray(JSONObject json, String path, boolean createDirs) {
        JSONArray r = null;

        Object raw = getRaw(json, path);
        if (raw instanceof JSONObject) {
            r = new JSONArray();
            r.put(raw);
            try {
                // Writes back into the parent object under the path's last segment.
                JSONObject parent = getObject(json, PathUtils.getParentPath(path), false);
                parent.put(PathUtils.getLastSegment(path), r);
            } catch (JSONException e) {
                DebugLog.logThrowable((Throwable) e);
            }
        } else if (raw instanceof JSONArray) {
            return (JSONArray) raw;
        } else if (raw != null) {
            throw new RuntimeException("unexpected, name=" + path + ", parent...\n" + toJsonString(json));
        } else if (!createDirs) {
            return null;
        } else {
            r = new JSONArray();
            try {
                // The parent is fetched with createDirs true, so missing ancestors are created
                // before the array is put.
                JSONObject parent = getObject(json, PathUtils.getParentPath(path), true);
                parent.put(PathUtils.getLastSegment(path), r);
            } catch (JSONException e) {
                DebugLog.logThrowable((Throwable) e);
            }
        }
        return r;
    }

    public static void putBoolean(JSONObject obj, String key, boolean value) {
        if (obj == null) {
            return;
        }
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
    }

    /**
     * The value is read as a string, parsed as a float and widened, so a stored 0.1 returns about
     * 0.10000000149; a null json or missing key gives NaN, as does a logged JSONException.
     */
    public static double getDouble(JSONObject json, String path) {
        if (json == null || !json.has(path)) {
            return Double.NaN;
        }
        float result = Float.NaN;
        try {
            result = CoreUtils.parseFloatSafe(json.getString(path));
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
        return result;
    }

    public static float getFloat(JSONObject json, String path) {
        return getFloatOrDefault(json, path, Float.NaN);
    }

    /**
     * A NaN value removes the key instead of storing it, so getDouble and getFloat later see it as
     * missing.
     */
    public static void putDouble(JSONObject obj, String key, double value) {
        if (obj == null) {
            return;
        }
        if (Double.isNaN(value)) {
            obj.remove(key);
            return;
        }
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
    }

    public static void putString(JSONObject obj, String key, String value) {
        if (obj == null) {
            return;
        }
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
    }

    public static String getString(JSONObject json, String path) {
        return getStringOrDefault(json, path, (String) null);
    }

    public static void setObject(JSONObject parent, String name, JSONObject value) {
        if (parent == null) {
            return;
        }
        try {
            parent.put(name, value);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
    }

    /**
     * The parent must be non-null: unlike setObject, there is no null check here or in putArray.
     */
    public static void putObject(JSONObject parent, String name, JSONObject value) {
        try {
            parent.put(name, value);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
    }

    public static void putArray(JSONObject parent, String name, JSONArray value) {
        try {
            parent.put(name, value);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
    }

    public static void putLong(JSONObject json, String key, long value) {
        if (json == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
    }

    public static void putInt(JSONObject json, String key, int value) {
        if (json == null) {
            return;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
    }

    /**
     * Precondition: the parent path must resolve to an existing JSONObject; otherwise the cast or
     * the remove call throws.
     */
    public static void removeKey(JSONObject json, String key) {
        JSONObject parent = (JSONObject) getRaw(json, PathUtils.getParentPath(key));
        parent.remove(PathUtils.getLastSegment(key));
    }

    /**
     * Removes any existing value, then getByPath with createDirs puts a fresh empty object at key,
     * creating missing ancestors, and returns it.
     */
    public static JSONObject resetObject(JSONObject json, String key) {
        if (getByPath(json, key, false) != null) {
            removeKey(json, key);
        }
        return (JSONObject) getByPath(json, key, true);
    }

    public static void writeJson(OutputStream os, JSONObject json) {
        if (json == null) {
            return;
        }

        // The writer is flushed but not closed, so the stream stays open and remains the caller's
        // to close.
        PrintWriter writer = new PrintWriter(os);

        writer.write(json.toString());
        writer.flush();

    }

    /**
     * Reads the whole stream with the platform default charset and does not close it. Empty input
     * gives null, and any failure, including IOException or JSONException, is rethrown unchanged
     * through sneakyThrow without being declared.
     */
    public static JSONObject readJson(InputStream is) {
        try {
            InputStreamReader isr = new InputStreamReader(is);
            StringBuilder sb = new StringBuilder();
            char[] b = new char[8096];
            int n;
            while ((n = isr.read(b)) != -1) {
                sb.append(String.valueOf(b, 0, n));
            }
            String json = sb.toString();
            if ("".equals(json)) {
                return null;
            }
            return new JSONObject(json);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Wraps any non-array value in a one-element array, so "x" becomes ["x"].
     */
    public static JSONArray toJsonArray(Object raw) {
        if (raw instanceof JSONArray) {
            return (JSONArray) raw;
        }
        JSONArray array = new JSONArray();
        array.put(raw);
        return array;
    }

    public static String toJsonString(JSONObject json) {
        return json == null ? null : json.toString();
    }

    public static String toPrettyString(JSONObject json) {
        if (json == null) {
            return null;
        }
        try {
            // Indents each nesting level by four spaces.
            return json.toString(4);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
        return null;
    }

    public static Object getItem(JSONArray array, int index) {
        Object result = null;
        try {
            result = array.get(index);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
        return result;
    }

    /**
     * Reads the value the same way as getDouble, but a JSONException gives NaN rather than
     * defaultValue; the default is used only for a null json or a missing key.
     */
    public static float getFloatOrDefault(JSONObject json, String path, float defaultValue) {
        float result;
        result = Float.NaN;
        if (json == null) {
            return defaultValue;
        }
        try {
            if (!json.has(path)) {
                return defaultValue;
            }
            result = CoreUtils.parseFloatSafe(json.getString(path));
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }
        return result;
    }

    /**
     * A value that is not a JSONObject is logged and gives null, or throws
     * IllegalArgumentException when Debug2.isDebug is set.
     */
    public static JSONObject getObject(JSONObject json, String path, boolean createDirs) {
        Object o = getByPath(json, path, createDirs);
        if (o == null) {
            return null;
        } else {
            if (o instanceof JSONObject) {
                return (JSONObject) o;
            } else {
                String message = "child is not a JSONObject, path=" + path + ", parent...\n" + toJsonString(json);
                DebugLog.logSevere(message);
                if (Debug2.isDebug) {
                    throw new IllegalArgumentException(message);
                }
            }
        }
        return null;
    }

    public static String getStringOrDefault(JSONObject json, String path, String defaultValue) {
        if (json == null) {
            return defaultValue;
        }
        if (!json.has(path)) {
            return defaultValue;
        }
        try {
            return json.getString(path);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
            return defaultValue;
        }
    }

    public static JSONArray getArray(JSONObject json, String path) {
        return getOrCreateArray(json, path, false);
    }

    /**
     * The value is read as a string and parsed with Long.parseLong, so "12" gives 12, while "1.5"
     * fails, is reported through failWithStack, and leaves defaultValue as the result.
     */
    public static long getLongOrDefault(JSONObject json, String path, long defaultValue) {
        String var = getString(json, path);
        if (var == null) {
            return defaultValue;
        }
        long value = defaultValue;
        try {
            value = Long.parseLong(var);
        } catch (NumberFormatException e) {
            DebugLog.failWithStack("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + path + ", value=" + var);
        }
        return value;
    }

    /**
     * A null json or missing key gives -1, which cannot be told apart from a stored -1.
     */
    public static final int getInt(JSONObject json, String path) {
        return getIntOrDefault(json, path, -1);
    }

    public static final int getIntOrDefault(JSONObject json, String path, int defaultValue) {
        String var = getString(json, path);
        if (var == null) {
            return defaultValue;
        }
        int value = defaultValue;
        try {
            value = Integer.parseInt(var);
        } catch (NumberFormatException e) {
            DebugLog.failWithStack("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + path + ", value=" + var);
        }
        return value;
    }


    /**
     * Null input gives null; malformed text or a non-object root is logged and also gives null.
     */
    public static JSONObject parseJson(String json) {
        if (json == null) {
            return null;
        }

        JSONObject result = null;
        try {
            result = new JSONObject(json);
        } catch (JSONException e) {
            DebugLog.logThrowable((Throwable) e);
        }

        return result;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static void putObject2(JSONObject parent, String name, JSONObject value) {
        putObject(parent, name, value);
    }
}
