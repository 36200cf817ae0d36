/*
 * Gives the number of decimal places to show for a value type in a unit, from a fixed table filled
 * in the constructor.
 */
package app.units;

import java.util.HashMap;

public class UnitTable {

    /**
     * Maps each type to its units, each holding a UnitCode whose code is the decimal count.
     */
    private HashMap<String, HashMap<String, UnitCode>> table;

    public UnitTable() {
        table = new HashMap<String, HashMap<String, UnitCode>>();

        HashMap<String, UnitCode> distanceUnits = new HashMap<String, UnitCode>();
        distanceUnits.put("km", new UnitCode(0));
        distanceUnits.put("mile", new UnitCode(0));

        table.put("distance", distanceUnits);

        HashMap<String, UnitCode> pressureUnits = new HashMap<String, UnitCode>();
        pressureUnits.put("kpa", new UnitCode(1));
        pressureUnits.put("in", new UnitCode(2));

        table.put("pressure", pressureUnits);

        // Trend keeps one decimal in hpa and mm, where plain pressure has no entry for them and
        // shows whole numbers.
        HashMap<String, UnitCode> pressureTrendUnits = new HashMap<String, UnitCode>();
        pressureTrendUnits.put("in", new UnitCode(2));
        pressureTrendUnits.put("kpa", new UnitCode(1));
        pressureTrendUnits.put("hpa", new UnitCode(1));
        pressureTrendUnits.put("mm", new UnitCode(1));

        table.put("pressure_trend", pressureTrendUnits);

        HashMap<String, UnitCode> rainRateUnits = new HashMap<String, UnitCode>();
        rainRateUnits.put("mm", new UnitCode(1));
        rainRateUnits.put("in", new UnitCode(2));

        table.put("rain_rate", rainRateUnits);
    }

    /**
     * A type or unit missing from the table, or a code of -1, gives 0: precisionFor("pressure",
     * "in") is 2, precisionFor("pressure", "hpa") is 0, and any temperature gives 0.
     */
    public int precisionFor(String t, String u) {
        HashMap<String, UnitCode> units = table.get(t);

        if (units == null) {
            return 0;
        }

        UnitCode unit = units.get(u);

        if (unit == null) {
            return 0;
        }
        else if (unit.code == -1) {
            return 0;
        }
        else {
            return unit.code;
        }
    }
}
