/*
 * Mutable title with a selected flag, null and false until assigned.
 */
package yo.host.ui.landscape.actionmode.model;

public final class LandscapeSummary {
    public boolean selected;
    public String title;
}
