/*
 * Parses JSON into a given class or generic type with a new Gson instance, logging any exception
 * and returning null instead of throwing.
 */
package yo.lib.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.core.DebugLog;

public class GsonUtils {
    static public <T> T fromJson(String json, Class<T> classOfT) {
        T result = null;
        try {
            result = new Gson().fromJson(json, classOfT);
        } catch (Exception t) {
            DebugLog.logThrowable(t);
        }
        return result;
    }

    /**
     * The TypeToken form keeps generic type arguments, such as a list's element type.
     */
    public static <T> T fromJson(String json, TypeToken<T> typeToken) {
        T result = null;
        try {
            result = new Gson().fromJson(json, typeToken.getType());
        } catch (Exception t) {
            DebugLog.logThrowable(t);
        }
        return result;
    }
}
