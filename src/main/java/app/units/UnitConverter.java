/*
 * Converts a value between two units. It looks up in UnitRegistry the groups that contain the
 * source unit and converts through each group's base unit. Groups are tried in turn and the first
 * non-NaN result wins; a NaN result means no group held both units.
 */
package app.units;

import app.core.DebugLog;

import java.util.List;
import java.util.Map;

public final class UnitConverter {

    private static UnitConverter instance;

    private UnitConverter() {
        if (instance != null) {
            DebugLog.logSevere("UnitConverter() called for the second time");
        }
    }

    public Float convert(String unit, String to, float in) {

        if (Float.isNaN(in)) {
            return Float.NaN;
        }

        Float result = Float.NaN;

        List<String> groups = UnitRegistry.getInstance().getGroups(unit);
        // A unit absent from every group has no list, which ends in this exception rather than
        // NaN.
        if (groups == null) throw new RuntimeException("groups is null, from="+unit+", to="+to);
        Map<String, Object> unitMap;
        for (String group: groups) {
            unitMap = UnitRegistry.getInstance().getConversions(group);
            if (unitMap == null) continue;
            result = convertMapped(unitMap, unit, to, in);
            if (!Float.isNaN(result)) {
                break;
            }
        }

        return result;
    }

    public Float convertMapped(Map<String, Object> unitMap, String from, String to, Float in) {

        // Each entry is either the string "base", used as it is, or a Conversion. For example,
        // converting 68 from "f" to "c" runs toBase, (68 - 32) / 1.8 = 20, and "c" as the base
        // returns 20.
        Object u = unitMap.get(from);

        if (u == null) {
            return Float.NaN;
        }
        else if (!(u instanceof String) || !"base".equals(u)) {
            in = (float)((UnitRegistry.Conversion) u).toBase(in);
        }

        u = unitMap.get(to);

        if (u == null) {
            return Float.NaN;
        }
        else if (!(u instanceof String) && !"base".equals(u)) {
            return (float)((UnitRegistry.Conversion)u).fromBase(in);
        }

        return in;
    }

    public static UnitConverter getInstance() {
        if (instance == null) {
            instance = new UnitConverter();
        }

        return instance;
    }

}
