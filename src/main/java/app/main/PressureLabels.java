/*
 * Builds a readable label for the current unit system, and looks up Android framework strings by
 * name.
 */
package app.main;

import android.content.res.Resources;

import app.units.UnitFormatter;
import app.units.UnitLabels;
import app.units.UnitManager;
import app.units.UnitSystem;

import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;

public class PressureLabels {
    /**
     * Joins the localized unit names for every key except pressureLevel. A "custom" region returns
     * just that list; any other region returns it as "Name (a, b)".
     */
    public static String describe() {
        UnitSystem currentSystem = UnitManager.getInstance().getCurrentSystem();
        int length = UnitLabels.keys.length;
        String text = "";
        for (int i = 0; i < length; i++) {
            String key = UnitLabels.keys[i];
            if (!CoreUtils.areEqual(key, "pressureLevel")) {
                String unit = currentSystem.getUnit(key);
                if (i != 0) {
                    text = text + ", ";
                }
                text = text + LocaleManager.getString(UnitFormatter.getUnitName(unit));
            }
        }
        if (CoreUtils.areEqual(currentSystem.getRegion(), "custom")) {
            return text;
        }
        return LocaleManager.getString(currentSystem.getName()) + " (" + text + ")";
    }

    public static String systemString(String name, String fallback) {
        // getIdentifier returns 0 when no framework string has that name, and the fallback is then
        // returned.
        int identifier = Resources.getSystem().getIdentifier(name, "string", "android");
        return identifier == 0 ? fallback : Resources.getSystem().getString(identifier);
    }
}
