/*
 * The current unit system's name is used as a key into LocaleManager, which returns the text to
 * show.
 */
package common.units;

import app.units.UnitManager;

import rs.lib.mp.locale.LocaleManager;

/**
 * One-line summary of the unit settings, as the settings screens show it: the name of the
 * current unit system, like "Metric" or "Imperial (USA)".
 */
public class UnitsSummary {

    public static String format() {
        return LocaleManager.getString(UnitManager.getInstance().getCurrentSystem().getName());
    }
}
