package rs.lib.mp.json;

import java.util.Map;

import kotlin.d0.n_2;
import kotlin.x.d.l_2;
import kotlin.x.d.o_2;

import kotlinx.serialization.json.d_2;
import kotlinx.serialization.json.e_2;
import kotlinx.serialization.json.f_2;
import kotlinx.serialization.json.h_2;
import kotlinx.serialization.json.p_2;
import kotlinx.serialization.json.s;
import kotlinx.serialization.w;

/**
 * This set of functions provides more comfortable json access, returns default value instead of throwing exception
 */
public final class JsonUtils {
    public static final JsonUtils INSTANCE = new JsonUtils();

    private JsonUtils() {
    }

    /**
     * Returns null when the element is null, is not an object, or has no such key.
     */
    public static final kotlinx.serialization.json.b getJsonElement(e_2 element, String name) {
        o_2.b(name, "name");
        p_2 obj;
        kotlinx.serialization.json.b targetObj = (element != null) && (obj = element.b()) != null ? obj.d(name) : null;
        return targetObj;
    }

    public static final String getString(e_2 element, String name) {
        o_2.b(name, "name");
        return getStringOr(element, name, (String)null);
    }

    /**
     * Falls back to the value from l_2.b.a() when the key is missing or the value does not read as
     * a float.
     */
    public static final float getFloat(e_2 element, String name) {
        o_2.b(name, "name");
        p_2 obj;
        float result;
        s prim;
        if ((element == null) || (obj = element.b()) == null || (prim = obj.f(name)) == null) {
            result = l_2.b.a();
        } else {
            Float value = prim.k();
            if (value == null) {
                result = l_2.b.a();
            } else {
                result = value;
            }
        }

        return result;
    }

    public static final p_2 getJsonObject(e_2 element, String path) {
        o_2.b(path, "path");
        e_2 found = INSTANCE.findElement(element, path);
        return found != null ? found.b() : null;
    }

    /**
     * Slash-separated paths are resolved one segment at a time. For "a/b/c", "a" is looked up
     * first, then "b/c" recursively. A missing segment yields null.
     */
    public final e_2 findElement(e_2 element, String path) {
        o_2.b(path, "path");
        int index = n_2.a(path, "/", 0, false, 6, null);
        if (index != -1) {
            String first = path.substring(0, index);
            o_2.a(first, "(this as java.lang.Strin…ing(startIndex, endIndex)");
            String last = path.substring(index + 1);
            o_2.a(last, "(this as java.lang.String).substring(startIndex)");
            // The last segment is returned as an object or null, so a path that ends on a
            // primitive gives null.
            return getJsonObject(getJsonObject(element, first), last);
        }

        if (element != null) {
            p_2 obj = element.b();
            if (obj != null) {
                return (e_2)obj.get(path);
            }
        }

        return null;
    }

    /**
     * A null element renders as the text "null", not as an empty string.
     */
    public static final String toPrettyString(e_2 element) {
        if (element == null) {
            return "null";
        } else {
            kotlinx.serialization.json.a jsonString = new kotlinx.serialization.json.a(d_2.a(d_2.p.b(), false, false, false, true, false, true, false, null, false, null, null, 2007, null), null, 2, null);
            return jsonString.a((w)f_2.b_3, (Object)element.b());
        }
    }

    public static final String toJsonString(e_2 e) {
        o_2.b(e, "e");
        kotlinx.serialization.json.a jsonString = new kotlinx.serialization.json.a(d_2.p.b(), null, 2, null);
        return jsonString.a((w)f_2.b_3, (Object)e.b());
    }

    public static final String getStringOr(e_2 element, String name, String defaultValue) {
        o_2.b(name, "name");
        p_2 obj;
        s prim;
        if (element != null && (obj = element.b()) != null && (prim = obj.f(name)) != null) {
            String value = prim.g();
            if (value != null) {
                return value;
            }
        }

        return defaultValue;
    }

    public static final int getInt(e_2 element, String name, int defaultValue) {
        o_2.b(name, "name");
        p_2 obj;
        s prim;
        if (element != null && (obj = element.b()) != null && (prim = obj.f(name)) != null) {
            Integer value = prim.m();
            if (value != null) {
                return value;
            }
        }

        return defaultValue;
    }

    public static final boolean getBoolean(e_2 element, String name, boolean defaultValue) {
        o_2.b(name, "name");
        p_2 obj;
        s prim;
        if (element != null && (obj = element.b()) != null && (prim = obj.f(name)) != null) {
            Boolean value = prim.e();
            if (value != null) {
                return value;
            }
        }

        return defaultValue;
    }

    /**
     * An element that is not an object may throw here, because b() is used without a null check.
     */
    public final boolean hasContent(e_2 element) {
        if (element == null) {
            return false;
        } else {
            return !element.b().d().isEmpty();
        }
    }

    /**
     * Passing null removes the key, so a stored null is never left in the map.
     */
    public static final void putObject(Map<String, e_2> map, String key, p_2 value) {
        o_2.b(map, "map");
        o_2.b(key, "key");
        if (value != null) {
            map.put(key, value);
        } else {
            map.remove(key);
        }
    }

    public static final void putJsonElement(Map<String, e_2> map, String key, kotlinx.serialization.json.b jsonElement) {
        o_2.b(map, "map");
        o_2.b(key, "key");
        if (jsonElement != null) {
            map.put(key, jsonElement);
        } else {
            map.remove(key);
        }
    }

    public static final void putString(Map<String, e_2> map, String key, String value) {
        o_2.b(map, "map");
        o_2.b(key, "key");
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, h_2.a(value));
        }
    }

    public static final void putInt(Map<String, e_2> map, String key, int value) {
        o_2.b(map, "map");
        o_2.b(key, "key");
        map.put(key, h_2.a(Integer.valueOf(value)));
    }

    /**
     * NaN removes the key instead of being stored. Other values are stored as their string form,
     * for example 1.5 becomes "1.5".
     */
    public static final void putDouble(Map<String, e_2> map, String key, double value) {
        o_2.b(map, "map");
        o_2.b(key, "key");
        if (Double.isNaN(value)) {
            map.remove(key);
        } else {
            map.put(key, h_2.a(String.valueOf(value)));
        }
    }

    /**
     * The key is stored only when the value differs from the default. A value equal to the default
     * removes the key.
     */
    public static final void putBoolean(Map<String, e_2> map, String key, boolean value, boolean defaultValue) {
        o_2.b(map, "map");
        o_2.b(key, "key");
        if (value == defaultValue) {
            map.remove(key);
        } else {
            map.put(key, h_2.a(Boolean.valueOf(value)));
        }
    }

    /**
     * Malformed text throws from the parser; nothing is caught here.
     */
    public static final e_2 parse(String text) {
        o_2.b(text, "text");
        kotlinx.serialization.json.a jsonString = new kotlinx.serialization.json.a(d_2.p.b(), null, 2, null);
        return jsonString.a(text);
    }
}
