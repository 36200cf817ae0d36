/*
 * Mutable display options for a landscape: counts, flags, sort order and the visibility and color
 * of the photos and camera buttons.
 */
package yo.host.ui.landscape.actionmode.model;

public final class LandscapeOptions {
    public int count;
    public boolean favorite;
    public boolean locked;
    public boolean modified;
    public int sortOrder;
    public boolean unlocked;
    public boolean visible;
    public boolean enabled;
    public boolean browseVisible;
    public boolean photosVisible;
    public int photosColor;
    public boolean cameraVisible;
    public int cameraColor;

    public LandscapeOptions() {
        // visible is the only field that starts true, while the other flags start false and the
        // numbers start at zero.
        this.visible = true;
    }
}
