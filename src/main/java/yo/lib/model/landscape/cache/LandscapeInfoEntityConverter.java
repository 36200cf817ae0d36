/*
 * Turns landscape cache fields into text for storage and back: orientation info as a small
 * hand-built JSON object, server info and timestamp maps with Gson. Readers accept null or empty
 * text and return a new object, null, or an empty map instead of failing.
 */
package yo.lib.model.landscape.cache;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import app.core.DebugLog;
import app.jsonload.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.display.Point2;

import yo.lib.gl.stage.landscape.LandscapeTransform;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.api.common.model.ServerLandscapeInfo;
import yo.lib.utils.GsonUtils;

public class LandscapeInfoEntityConverter {

    public static LandscapeViewInfo.OrientationInfo orientationInfoFromString(String string) {
        LandscapeViewInfo.OrientationInfo info = new LandscapeViewInfo.OrientationInfo();
        // Null or empty text returns the new OrientationInfo as built, with no transform set here.
        if (TextUtils.isEmpty(string)) {
            return info;
        };
        try {
            JSONObject object = new JSONObject(string);
            LandscapeTransform transform = new LandscapeTransform();
            info.transform = transform;

            JSONObject panObject = JsonUtil.getObject(object, "pan");
            info = new LandscapeViewInfo.OrientationInfo();

            // Pan is read as whole numbers and scale as a float, matching what
            // stringFromOrientationInfo writes.
            Point2 pan = new Point2(JsonUtil.getInt(panObject, "x"), JsonUtil.getInt(panObject, "y"));
            transform.pan = pan;
            transform.scale = JsonUtil.getFloat(object, "scale");
            info.transform = transform;
        } catch (JSONException e) {
            DebugLog.logThrowable(e);
        }
        return info;
    }

    public static ServerLandscapeInfo serverInfoFromString(String string) {
        ServerLandscapeInfo info = null;
        if (TextUtils.isEmpty(string)) {
            return info;
        };
        try {
            // Any exception from parsing is caught and printed, leaving info null.
            info = GsonUtils.fromJson(string, ServerLandscapeInfo.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    public static String stringFromOrientationInfo(LandscapeViewInfo.OrientationInfo orientation) {
        LandscapeTransform transform = orientation.transform;
        JSONObject object = new JSONObject();
        // No transform means no text; the DAO then stores SQL NULL.
        if (transform == null) return null;
        JsonUtil.putDouble(object, "scale",(double) transform.scale);

        JSONObject panObject = JsonUtil.resetObject(object, "pan");
        // Pan is rounded to whole units, so fractions are lost on a round trip: scale 1.5 with pan
        // (10.4, -2.6) is stored as scale 1.5, pan x 10, y -3.
        int x = Math.round(transform.pan.getX());
        int y = Math.round(transform.pan.getY());

        JsonUtil.putInt(panObject, "x", x);
        JsonUtil.putInt(panObject, "y", y);
        return object.toString();
    }

    public static String stringFromServerInfo(ServerLandscapeInfo landscapeInfo) {
        Gson gson = new Gson();
        return gson.toJson(landscapeInfo);
    }

    public static String stringFromTimestampMap(Map<String, Long> timestampMap){
        Gson gson = new Gson();
        return gson.toJson(timestampMap, new TypeToken<HashMap<String, Long>>(){}.getType());
    }

    public static Map<String, Long> timestampMapToFromString(String string){
        HashMap<String, Long> map = new HashMap();
        // Empty text and a null parse result both give an empty map, so callers never get null.
        if (TextUtils.isEmpty(string)) return map;
        Map<String, Long> resultMap = GsonUtils.fromJson(string, new TypeToken<HashMap<String, Long>>(){});
        if (resultMap == null) return map;
        return resultMap;
    }
}
