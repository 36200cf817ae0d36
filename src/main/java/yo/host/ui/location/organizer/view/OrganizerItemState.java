/*
 * Holds selected, dirty and locked flags for organizer list item states.
 */
package yo.host.ui.location.organizer.view;

public abstract class OrganizerItemState {
    public boolean selected;

    public boolean dirty;

    public boolean locked;
}
