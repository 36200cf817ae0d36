/*
 * Converts group info objects to and from JSON text with Gson; the readers go through
 * GsonUtils.fromJson, while the writers build a new Gson per call and serialize the object as is.
 */
package yo.lib.model.landscape.cache;

import com.google.gson.Gson;

import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseGroupInfo;
import yo.lib.utils.GsonUtils;

public class GroupEntityTypeConverter {

    public static LocalGroupInfo localGroupInfoFromString(String string) {
        return GsonUtils.fromJson(string, LocalGroupInfo.class);
    }

    public static ShowcaseGroupInfo serverGroupInfoFromString(String string) {
        return GsonUtils.fromJson(string, ShowcaseGroupInfo.class);
    }

    /**
     * A null argument comes out as the text null under Gson's default settings.
     */
    public static String stringFromLocalGroupInfo(LocalGroupInfo landscapeInfo) {
        Gson gson = new Gson();
        return gson.toJson(landscapeInfo);
    }

    public static String stringFromServerGroupInfo(ShowcaseGroupInfo landscapeInfo) {
        Gson gson = new Gson();
        return gson.toJson(landscapeInfo);
    }

}
