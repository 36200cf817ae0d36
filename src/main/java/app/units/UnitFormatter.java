/*
 * Maps short unit ids such as "km" or "mph" to display text. Both lookups go through a static
 * table that is built once on first use and then cached. getPostfix passes the table value to
 * LocaleManager.getString, while getUnitName returns the raw table value.
 */
package app.units;

import java.util.HashMap;

import app.core.DebugLog;

import rs.lib.mp.locale.LocaleManager;

public class UnitFormatter {
    private static HashMap<String, String> unitTable;

    public static String getPostfix(String unitId) {
        String id = buildUnitTable().get(unitId);
        // Example: "km" maps to id_unit_short_kilometres, which is then resolved through the
        // locale strings.
        if (id != null) return LocaleManager.getString(id);
        if (unitId.equals("in")) return "\"";
        if (unitId.equals("c")) return "°C";
        if (unitId.equals("f")) return "°F";
        // An unknown id is logged and gives an empty postfix rather than null.
        DebugLog.logSevere("Units.getPostfix(), postix not found, unitId=" + unitId);
        return "";
    }

    /**
     * Returns null for ids absent from the table; otherwise returns the unresolved string key or
     * symbol.
     */
    public static String getUnitName(String unitId) {
        return buildUnitTable().get(unitId);
    }

    private static HashMap<String, String> buildUnitTable() {
        if (unitTable == null) {
            HashMap<String, String> table = new HashMap<>();
            table.put("c", "°C");
            table.put("f", "°F");
            table.put("mm", "id_unit_short_millimetres");
            table.put("cm", "id_unit_short_centimetres");
            table.put("m", "id_unit_short_metres");
            table.put("km", "id_unit_short_kilometres");
            table.put("foot", "id_unit_short_feet");
            table.put("mile", "id_unit_short_miles");
            table.put("mph", "id_unit_short_miles_per_hour");
            table.put("kph", "id_unit_short_kilometres_per_hour");
            table.put("mps", "id_unit_short_metres_per_second");
            table.put("knot", "id_unit_short_knots");
            table.put("beaufort", "id_unit_short_beaufort");
            table.put("mbar", "id_unit_short_millibar");
            table.put("kpa", "id_unit_short_kilopascal");
            table.put("hpa", "id_unit_short_hectopascal");
            table.put("in", "id_unit_short_inches");
            // The cache is assigned only after every entry has been added.
            unitTable = table;
        }
        return unitTable;
    }
}
