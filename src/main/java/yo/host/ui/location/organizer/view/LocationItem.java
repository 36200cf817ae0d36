/*
 * Plain row state for the location search list, filled and read by other classes; among its flags
 * only iconClickable starts true. selected comes from OrganizerItemState, and toString shows just
 * the id, title and selection.
 */
package yo.host.ui.location.organizer.view;

import yo.host.ui.location.organizer.weather.Weather;

/**
 * A location row of the search list: home (selected), a recent location or a search suggestion.
 */
public class LocationItem extends OrganizerItemState {
    public String locationId;
    public String title;
    public String hintText;
    public String localTime;
    public int iconResId;
    public boolean iconClickable = true;
    public boolean favorite;
    public boolean recent;
    public boolean removable;
    public boolean infoVisible;
    public boolean actionVisible;
    public String actionLabel;
    public int actionIconResId;
    public Weather weather;
    public boolean weatherLoading;

    @Override
    public String toString() {
        return "LocationItem{locationId=" + locationId + ", title=" + title + ", selected=" + selected + "}";
    }
}
