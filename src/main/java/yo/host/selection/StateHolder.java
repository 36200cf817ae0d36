/*
 * A plain holder with setters only; the location stays null and enabled stays false until they are
 * set.
 */
package yo.host.selection;

/**
 * What a wallpaper shows and whether it is awake: the location it follows and whether its
 * animation runs (false while paused or with animations off).
 */
public class StateHolder {
    private String locationId;
    private boolean enabled;

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
