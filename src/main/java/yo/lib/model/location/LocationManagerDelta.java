/*
 * Every flag starts false, so a new instance reports no change until one of them is set.
 */
package yo.lib.model.location;

/**
 * Flags for the parts of the LocationManager changed since its last apply().
 */
public class LocationManagerDelta {
    public boolean all = false;
    public boolean home = false;
    public boolean lastGeoLocation = false;
    public boolean recents = false;
    public boolean selection = false;
}
