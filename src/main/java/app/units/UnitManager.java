/*
 * Holds the named unit systems, tracks the current one and formats values for display. Values
 * given to formatValue are read in the units of the "cwf" system, which match the base units in
 * UnitRegistry. They are converted to the current system's unit for their type, then rounded,
 * signed and suffixed. Switching systems, or a change reported by the current system, is announced
 * through dispatcher with a null event. getInstance creates one shared instance lazily, though the
 * constructor is public.
 */
package app.units;

import app.core.DebugLog;
import app.events.Signal;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Listener;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;
import rs.lib.util.MathUtils;

public class UnitManager {

    public Signal dispatcher;

    /**
     * Same signal as dispatcher.
     */
    public Signal onChange;

    private HashMap<String, UnitSystem> systemsById;
    private ArrayList<UnitSystem> systems;

    private UnitSystem currentSystem;
    private String currentSystemName = "us";
    private UnitTable precisions;

    private static UnitManager instance;

    /**
     * Starts on the "us" system; initSystems must run first because the current system is looked
     * up in systemsById.
     */
    public UnitManager() {
        initSystems();
        precisions = new UnitTable();
        currentSystem = systemsById.get(currentSystemName);
        dispatcher = new Signal();
        onChange = dispatcher;
        currentSystem.listeners.add(changeListener);
    }

    public static UnitManager geti() {
        return getInstance();
    }

    public static UnitManager getInstance() {
        if (instance == null) {
            instance = new UnitManager();
        }

        return instance;
    }

    /**
     * This listener is attached only to the current system, so only that system's changes are
     * forwarded.
     */
    private Listener<Event> changeListener = new Listener<Event>() {
        @Override
        public void onEvent(Event e) {
            dispatcher.dispatch(null);
        }
    };

    /**
     * Each map gives the unit used for each type, and the "cwf" map supplies the source units in
     * formatValueInUnit.
     */
    private void initSystems() {
        systems = new ArrayList<UnitSystem>();

        HashMap<String, String> map;
        UnitSystem s;

        map = new HashMap<String, String>();
        map.put("temperature", "c");
        map.put("wind_speed", "mps");
        map.put("pressure", "mbar");
        map.put("distance", "m");
        map.put("rain_rate", "mm");
        s = new UnitSystem("cwf", "CWF", map);
        systems.add(s);

        map = new HashMap<String, String>();
        map.put("temperature", "f");
        map.put("wind_speed", "mph");
        map.put("pressure", "in");
        map.put("distance", "mile");
        map.put("rain_rate", "in");
        s = new UnitSystem("us", "USA", map);
        systems.add(s);

        map = new HashMap<String, String>();
        map.put("temperature", "c");
        map.put("wind_speed", "kph");
        map.put("pressure", "hpa");
        map.put("distance", "km");
        map.put("rain_rate", "mm");
        s = new UnitSystem("metric", "Metric", map);
        systems.add(s);

        map = new HashMap<String, String>();
        map.put("temperature", "c");
        map.put("wind_speed", "mph");
        map.put("pressure", "mbar");
        map.put("distance", "mile");
        map.put("rain_rate", "mm");
        s = new UnitSystem("uk", "UK", map);
        systems.add(s);

        map = new HashMap<String, String>();
        map.put("temperature", "c");
        map.put("wind_speed", "mps");
        map.put("pressure", "hpa");
        map.put("distance", "km");
        map.put("rain_rate", "mm");
        s = new UnitSystem("finland", "Finland", map);
        systems.add(s);

        map = new HashMap<String, String>();
        map.put("temperature", "c");
        map.put("wind_speed", "mps");
        map.put("pressure", "mm");
        map.put("distance", "km");
        map.put("rain_rate", "mm");
        s = new UnitSystem("russia", "Russia", map);
        s.setPressureLevel("location");
        systems.add(s);

        map = new HashMap<String, String>();
        map.put("temperature", "c");
        map.put("wind_speed", "mps");
        map.put("pressure", "mbar");
        map.put("distance", "m");
        map.put("rain_rate", "mm");
        s = new UnitSystem("custom", "Custom", map);
        systems.add(s);

        systemsById = new HashMap<String, UnitSystem>();

        // Systems are keyed by getRegion(), so lookups such as "cwf" and "us" rely on that value
        // matching the id given to each system.
        for (UnitSystem us: systems) {
            systemsById.put(us.getRegion(), us);
        }
    }

    public UnitSystem getCurrentSystem() {
        return systemsById.get(currentSystemName);
    }

    /**
     * An unknown id is logged and the current system is returned unchanged. Otherwise the listener
     * moves from the old system to the new one and a change is dispatched.
     */
    public UnitSystem setUnitSystem(String id) {
        if (currentSystemName == id) {
            return currentSystem;
        }

        UnitSystem system = systemsById.get(id);

        if (system == null) {
            DebugLog.logSevere("UnitSystem not found");
            return currentSystem;
        }

        currentSystem.listeners.removeListener(changeListener);
        currentSystemName = id;
        currentSystem = system;
        currentSystem.listeners.add(changeListener);
        dispatcher.dispatch(null);

        return currentSystem;
    }

    public UnitSystem getSystem(String id) {
        return systemsById.get(id);
    }

    public String formatValue(String t, float v, boolean postfix) {
        return formatValueInUnit(t, v, postfix, null);
    }

    public String formatValueInUnit(String type, float value, boolean postfix, String targetUnit) {

        boolean plus = false;
        boolean minus = false;
        String formatted = "";

        // Pressure trend borrows the pressure unit for conversion but keeps its own type for the
        // precision lookup. A trend in hpa therefore shows 1 decimal, while pressure in hpa shows
        // none.
        String mapType = type;
        if (CoreUtils.areEqual(type, "pressure_trend")) {
            mapType = "pressure";
        }


        UnitSystem cwf = systemsById.get("cwf");

        if (targetUnit == null) {
            targetUnit = currentSystem.getUnit(mapType);
        }

        String baseUnit = cwf.getUnit(mapType);

        // For example, 1013.25 mbar under the "us" system goes to "in" as 1013.25 / 33.863886,
        // about 29.92, and UnitTable then gives precision 2.
        value = UnitConverter.getInstance().convert(baseUnit, targetUnit, value);

        int precision = precisions.precisionFor(type, targetUnit);

        // Signs are written only for temperature, which has no entry in UnitTable and so always
        // takes precision 0, where the sign comes from the rounded value.
        if (Math.round(value) > 0) {
            plus = true;
        }
        else {
            minus = true;
        }

        if (precision > 0) {
            if ((long)Math.round(value * Math.pow(10, precision)) <= 0) {
                plus = false;
                minus = true;
            }
            else {
                plus = true;
                minus = false;
            }
        }

        formatted = MathUtils.toFixedString(Math.abs(value), precision);

        // For example, -0.4 rounds to 0 and is written as "0" with no sign.
        if (precision == 0 && Math.round(value) == 0) {
            formatted = "0";
            plus = false;
            minus = false;
        }

        if (CoreUtils.areEqual(type, "temperature")) {
            if (plus) {
                // A positive temperature gets "+" only when the current system asks for it, while
                // a negative one always gets "-".
                formatted = (currentSystem.isShowPlusSign() ? "+" : "") + formatted;
            }
            else if (minus) {
                formatted = "-" + formatted;
            }

            if (postfix) {
                formatted += CoreUtils.areEqual(targetUnit, "f") ? "°F" : "°C";
            }
        }
        else {
            if (postfix) {
                // Inches are suffixed without a space, and every other unit gets one.
                String sep = !CoreUtils.areEqual(targetUnit, "in") ? " " : "";
                formatted += sep + UnitFormatter.getPostfix(targetUnit);
            }
        }

        return formatted;
    }

    /**
     * Locales are checked in this order: American English, British English, Russian or Ukrainian,
     * then Finnish; anything else gets "metric".
     */
    public String detectDefaultSystem() {
        if (LocaleManager.isAmericanEnglish()) {
            return "us";
        }
        else if (LocaleManager.isBritishEnglish()) {
            return "uk";
        }
        else if (LocaleManager.isRuOrUk()) {
            return "russia";
        }
        if (LocaleManager.isFinnish()) {
            return "finland";
        }
        else {
            return "metric";
        }
    }
}
