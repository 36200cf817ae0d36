/*
 * Stores the geo-location's city id as a general option under one fixed key.
 */
package yo.host.model.options;

import yo.host.options.GeneralOptions;

/**
 * Options of the current (geo) location.
 */
public final class LocationOptions {
    private LocationOptions() {
    }

    /**
     * Remembers the city the geo-location was in when its landscape was chosen.
     */
    public static void setGeoCityId(String cityId) {
        GeneralOptions.setOption("geoCityId", cityId);
    }
}
