/*
 * Mutable pair of display strings, a name and a description, both null until assigned.
 */
package yo.host.ui.landscape.actionmode.model;

public final class LandscapeLabels {
    public String description;
    public String name;
}
