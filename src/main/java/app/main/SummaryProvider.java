/*
 * The current unit system's name is passed through LocaleManager.getString, so the summary shows
 * the localized name.
 */
package app.main;

import app.units.UnitManager;

import rs.lib.mp.locale.LocaleManager;

/**
 * Summary of the units entry in the settings: the name of the unit system in use.
 */
public class SummaryProvider {
    public static String getSummary() {
        return LocaleManager.getString(UnitManager.getInstance().getCurrentSystem().getName());
    }
}
