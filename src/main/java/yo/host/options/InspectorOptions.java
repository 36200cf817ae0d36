/*
 * Keeps the inspector panel's visibility and a page-changed flag in the "ui/inspector" child
 * object of the options JSON.
 */
package yo.host.options;

import org.json.JSONObject;

import app.core.DisplayInfo;
import app.jsonload.JsonUtil;
import yo.lib.model.repository.Options;

public class InspectorOptions {
    public static boolean isVisible() {
        JSONObject json = getInspectorJson(false);
        // With nothing stored, the inspector is visible on tablets and desktops and hidden
        // everywhere else.
        boolean defaultValue = DisplayInfo.isTablet || DisplayInfo.isDesktop;
        return JsonUtil.getBoolean(json, "visible", defaultValue);
    }
    public static void setVisible(boolean value) {
        JSONObject json = getInspectorJson(true);
        JsonUtil.putBoolean(json, "visible", value);
        Options.getWrite().invalidate();
    }
    public static boolean isPageChanged() {
        return JsonUtil.getBoolean(getInspectorJson(false), "pageChanged", false);
    }

    private static JSONObject getInspectorJson(boolean write) {
        JSONObject optionsJson = Options.geti(write).getJson();
        JSONObject inspectorJson = JsonUtil.getObject(optionsJson, "ui/inspector", write);
        // A write-mode fetch invalidates the options at once. setVisible and markPageChanged
        // therefore invalidate here and again after their own put.
        if (write) {
            Options.getWrite().invalidate();
        }
        return inspectorJson;
    }

    public static void markPageChanged() {
        JSONObject json = getInspectorJson(true);
        JsonUtil.putBoolean(json, "pageChanged", true);
        Options.getWrite().invalidate();
    }
}
