/*
 * Holds one chosen unit per measurement aspect (aspect id to unit) plus a pressure level, with
 * region and country used for naming and defaults. Mutations call notifier.invalidate, and the
 * notifier's validator dispatches a null payload on listeners; reset forces notifier.validate.
 * writeJson and readJson round-trip the state as an "aspect" array of id/unit objects plus a
 * "pressureLevel" object with a "value" field.
 */
package app.units;

import java.util.HashMap;

import app.core.DebugLog;
import app.core.SystemContext;
import app.events.Signal;
import app.jsonload.JsonUtil;
import app.eventloop.Notifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

public class UnitSystem {
    private String region;
    private String country;
    /**
     * Reads listeners only when it runs, so it works even though listeners is assigned after the
     * notifier is built.
     */
    private Runnable validator = () -> this.listeners.dispatch(null);
    private Notifier notifier;
    private String pressureLevel = "sea";
    public Signal listeners;

    public UnitSystem(String region, String country, HashMap<String, String> units) {
        this.region = region;
        this.country = country;
        // Stores the caller's map itself, so later setUnit calls write into that same map.
        this.units = units;
        notifier = new Notifier(validator, "UnitSystem.validate()", SystemContext.getInstance().mainThreadDispatcher);
        listeners = new Signal<>();
    }

    public void setUnit(String id, String value) {
        units.put(id, value);
        notifier.invalidate();
    }

    public void writeJson(JSONObject obj) throws JSONException {
        if (obj == null) return;
        // aspects
        JSONArray aspects = new JSONArray();
        obj.put("aspect", aspects);
        // Aspects are written in HashMap iteration order, not insertion order.
        for (String id : units.keySet()) {
            String unit = units.get(id);
            JSONObject aspect = new JSONObject();
            JsonUtil.putString(aspect, "id", id);
            JsonUtil.putString(aspect, "unit", unit);
            aspects.put(aspect);
        }
        // pressureLevel
        JSONObject pressureLevelJson = new JSONObject();
        JsonUtil.putString(pressureLevelJson, "value", pressureLevel);
        obj.put("pressureLevel", pressureLevelJson);
    }

    public String getName() {
        // Example: country "USA" with an English system locale gives "Imperial (USA)"; every other
        // case returns the raw country string.
        if ("USA".equals(country) && "en".equals(LocaleManager.getLanguageCode(LocaleManager.getSystemLocale()))) {
            return "Imperial (USA)";
        }
        return country;
    }

    public String getPressureLevel() {
        return pressureLevel;
    }

    public boolean isShowPlusSign() {
        // True only for Russian or Ukrainian locales whose temperature unit is Celsius.
        return LocaleManager.isRuOrUk() && "c".equals(getUnit("temperature"));
    }

    @Override
    public String toString() {
        String string = "";
        for (String id : units.keySet()) {
            string += id + "=" + units.get(id) + "\n";
        }
        string += "pressureLevel=" + pressureLevel + "\n";
        string += "showPlusSign=" + isShowPlusSign();
        return string;
    }

    public String getUnit(String id) {
        String unit = units.get(id);
        if (unit == null) {
            // A missing aspect is logged, but null is still returned to the caller.
            DebugLog.logSevere("UnitSystem.getUnit()" + ", aspect not found, id=" + id);
        }
        return unit;
    }

    public boolean readJson(JSONObject obj) {
        try {
            // Null input returns false, and any failure while parsing is rethrown unchecked, so
            // false means only that no object was given.
            if (obj == null) return false;
            // aspects
            units = new HashMap<>();
            JSONArray aspects = JsonUtil.toJsonArray(obj.get("aspect"));
            for (int i = 0; i < aspects.length(); i++) {
                JSONObject aspect = aspects.getJSONObject(i);
                String id = JsonUtil.getString(aspect, "id");
                String unit = JsonUtil.getString(aspect, "unit");
                units.put(id, unit);
                notifier.invalidate();
            }
            // pressureLevel
            JSONObject pressureLevelJson = JsonUtil.getObject(obj, "pressureLevel");
            pressureLevel = JsonUtil.getString(pressureLevelJson, "value");
            // set default value
            if (pressureLevel == null) {
                this.pressureLevel = "sea";
                if ("russia".equals(region)) {
                    this.pressureLevel = "location";
                }
            }

            return true;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private HashMap<String, String> units;

    public String getRegion() {
        return region;
    }

    public void setPressureLevel(String value) {
        // An equal value leaves the state unchanged and does not invalidate.
        if (CoreUtils.areEqual(this.pressureLevel, value)) return;
        notifier.invalidate();
        this.pressureLevel = value;
    }

    public void reset() {
        notifier.validate();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at run time. The
        // RuntimeException return type lets readJson write "throw sneakyThrow(e)", although the
        // method never returns normally.
        throw (T) thrown;
    }

    /**
     * The US system shows temperatures as bare numbers, so no degree sign is appended to them.
     */
    public boolean omitsDegreeSign() {
        return "us".equals(region);
    }
}
