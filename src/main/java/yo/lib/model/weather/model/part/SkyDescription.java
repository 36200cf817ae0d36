/*
 * Extends a string value with a noTranslate flag. The flag is serialized under "no_translate" and
 * reset to false by clear. It is copied by setContent and read back by both reflectJson overloads.
 */
package yo.lib.model.weather.model.part;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import app.jsonload.JsonUtil;

import org.json.JSONObject;

import rs.lib.mp.json.JsonUtils;
import rs.lib.util.StringUtils;

import yo.lib.model.yodata.YoString;

public final class SkyDescription extends YoString {
    private boolean noTranslate;

    @Override
    public void clear() {
        super.clear();
        this.noTranslate = false;
    }

    @Override
    public void fillMap(Map<String, JsonElement> map) {
        super.fillMap(map);
        // The extra false argument is passed along with the flag to JsonUtils.putValue.
        JsonUtils.putValue(map, "no_translate", this.noTranslate, false);
    }

    public final boolean getNoTranslate() {
        return this.noTranslate;
    }

    @Override
    public void reflectJson(JSONObject object) {
        super.reflectJson(object);
        boolean flag = false;
        // The key is read as a string and passed through StringUtils.parseBoolean. A null object,
        // a missing key or a value that does not parse as true all leave the flag false.
        if (object != null && StringUtils.instance.parseBoolean(JsonUtil.getString(object, "no_translate"))) {
            flag = true;
        }
        this.noTranslate = flag;
    }

    public final void setContent(SkyDescription skyDescription) {
        super.setString(skyDescription);
        // Copies the inherited string first, then the flag.
        this.noTranslate = skyDescription.noTranslate;
    }

    public final void setNoTranslate(boolean noTranslate) {
        this.noTranslate = noTranslate;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        JsonUtil.putBoolean(json, "no_translate", this.noTranslate);
        return json;
    }

    @Override
    public String toString() {
        // Prints the inherited text, a space, then the flag.
        return new StringBuilder(super.toString()).append(' ').append(this.noTranslate).toString();
    }

    @Override
    public void reflectJson(JsonObject json) {
        super.reflectJson(json);
        boolean flag = false;
        // This mirrors the org.json reader, so the flag resets to false unless the key parses as
        // true.
        if (json != null && StringUtils.instance.parseBoolean(JsonUtils.getString(json, "no_translate"))) {
            flag = true;
        }
        this.noTranslate = flag;
    }
}
