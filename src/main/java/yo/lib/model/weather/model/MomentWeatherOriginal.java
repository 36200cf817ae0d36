/*
 * Holds the status of a weather reading: its source, whether it is present or expired, its update
 * time and its error.
 */
package yo.lib.model.weather.model;

import rs.lib.core.RsError;

public final class MomentWeatherOriginal implements Cloneable {
    public RsError error;
    public boolean expired;
    public boolean have;
    public String source;
    public long updateTime;

    /**
     * Restores every field to its default: null references, false flags and a zero time.
     */
    public final void clear() {
        this.source = null;
        this.have = false;
        this.expired = false;
        this.updateTime = 0L;
        this.error = null;
    }

    @Override
    public Object clone() {
        // Copies each field into a new object, so both objects share the same error reference.
        MomentWeatherOriginal momentWeatherOriginal = new MomentWeatherOriginal();
        momentWeatherOriginal.source = this.source;
        momentWeatherOriginal.have = this.have;
        momentWeatherOriginal.expired = this.expired;
        momentWeatherOriginal.updateTime = this.updateTime;
        momentWeatherOriginal.error = this.error;
        return momentWeatherOriginal;
    }
}
