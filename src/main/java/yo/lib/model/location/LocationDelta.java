/*
 * Mutable record of pending changes; every flag starts false and weather starts null, so a fresh
 * instance means nothing has changed yet.
 */
package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * Flags for the parts of a Location changed since its last apply(); weather holds the weather
 * delta when the weather changed.
 */
public class LocationDelta {
    public boolean all = false;
    public boolean home = false;
    public boolean info = false;
    public boolean switched = false;
    public LocationWeatherDelta weather;
}
