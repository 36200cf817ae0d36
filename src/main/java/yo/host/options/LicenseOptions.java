/*
 * Stores when the license trial started, as formatted date text under "trialStartGmt" in the
 * "license" child object of the options JSON.
 */
package yo.host.options;

import org.json.JSONObject;

import app.jsonload.JsonUtil;
import rs.lib.mp.time.DateUtil;

import yo.lib.model.repository.Options;

public class LicenseOptions {
    public static long getTrialStartGmt() {
        JSONObject json = getLicenseJson(false);
        String value = JsonUtil.getStringOrDefault(json, "trialStartGmt", (String)null);
        return DateUtil.parseDateTime(value);
    }

    public static void setTrialStartGmt(long gmt) {
        JSONObject json = getLicenseJson(true);
        String value = DateUtil.formatDateTime(gmt);
        JsonUtil.putString(json, "trialStartGmt", value);
        Options.getWrite().invalidate();
    }

    private static JSONObject getLicenseJson(boolean write) {
        JSONObject json = JsonUtil.getObject(Options.geti(write).getJson(), "license", write);
        // Fetching in write mode already invalidates the options before setTrialStartGmt puts the
        // value and invalidates again.
        if (write) {
            Options.getWrite().invalidate();
        }
        return json;
    }
}
