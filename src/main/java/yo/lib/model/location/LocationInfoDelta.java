/*
 * All flags start false; a fresh instance records no change until a flag is set.
 */
package yo.lib.model.location;

/**
 * Flags for the parts of a LocationInfo changed since its last apply().
 */
public class LocationInfoDelta {
    public boolean all = false;
    public boolean landscape = false;
    public boolean stationInfo = false;
    public boolean server = false;
}
