/*
 * Plain set of landscape flags, all false by default, except that the one-argument constructor can
 * set enabled.
 */
package yo.host.ui.landscape.actionmode.model;

public final class LandscapeFlags {
    public boolean enabled;
    public boolean favorite;
    public boolean locked;
    public boolean active;
    public boolean highlightMainFab;
    public boolean highlightActions;

    public LandscapeFlags() {
    }

    public LandscapeFlags(boolean enabled) {
        this.enabled = enabled;
    }
}
