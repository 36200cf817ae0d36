/*
 * Keeps a set of string keys as true-valued flags in the "valdeRo" child object of the options
 * JSON, and converts that set to and from an Android Bundle. getValdeRoBundle turns each stored
 * key into a true boolean entry. loadValdeRoItems stores each key whose Bundle value is true
 * through setValdeRoItem. Keys are only added here; nothing removes a key or stores false.
 */
package yo.host.options;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import app.jsonload.JsonUtil;
import yo.lib.model.repository.Options;

public class ValdeRoOptions {
    private static JSONObject getValdeRoJson(boolean create) {
        // With create=true the child object is made when missing, and the options are invalidated
        // at once.
        JSONObject json = JsonUtil.getObject(Options.geti(create).getJson(), "valdeRo", create);
        if (create) {
            Options.getWrite().invalidate();
        }
        return json;
    }

    public Bundle getValdeRoBundle() {
        List<String> contains = getValdeRoItems();
        Bundle bundle = new Bundle();
        // Each key maps to true; keys whose stored value is not true were already left out by
        // getValdeRoItems.
        for (String key: contains) {
            bundle.putBoolean(key, true);
        }
        return bundle;
    }

    public void setValdeRoItem(String index) {
        JsonUtil.putBoolean(getValdeRoJson(true), index, true);
        Options.getWrite().invalidate();
    }

    /**
     * Passes create=true, so even a read creates "valdeRo" and invalidates the options. Only
     * keys whose value is true are returned.
     */
    public List<String> getValdeRoItems() {
        JSONObject valdeRoJson = getValdeRoJson(true);
        List<String> ret = new ArrayList<>();
        for (Iterator<String> it = valdeRoJson.keys(); it.hasNext();) {
            String key = it.next();
            if (JsonUtil.getBoolean(valdeRoJson, key, false)) {
                ret.add(key);
            }
        }
        return ret;
    }

    public void loadValdeRoItems(Bundle bundle) {
        for (String key: bundle.keySet()) {
            // Entries that are false or not booleans read as false and are skipped, so a Bundle
            // can add keys but never clear one.
            if (bundle.getBoolean(key, false)) {
                setValdeRoItem(key);
            }
        }
    }
}
