/*
 * Carries one flag, all, defaulting to false, which toString prints as all=value.
 */
package yo.lib.model.landscape;

public class FavoriteLandscapesDelta {
    public boolean all = false;

    @Override
    public String toString() {
        return "all=" + all;
    }
}
