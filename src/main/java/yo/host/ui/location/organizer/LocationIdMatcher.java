/*
 * Accepts only organizer entries that are LocationItems whose locationId equals the id given to
 * the constructor, reading the candidate from the inherited item field.
 */
package yo.host.ui.location.organizer;

import app.core.util.CollectionUtil;

import yo.host.ui.location.organizer.view.LocationItem;
import yo.host.ui.location.organizer.view.OrganizerItemState;

class LocationIdMatcher extends CollectionUtil.Condition<OrganizerItemState> {
    final String locationId;

    LocationIdMatcher(LocationSearchPresenter presenter, String locationID) {
        this.locationId = locationID;
    }

    @Override
    protected boolean condition() {
        // Any item that is not a LocationItem fails, and locationId must be non-null or equals
        // throws.
        return this.item instanceof LocationItem && locationId.equals(((LocationItem)this.item).locationId);
    }
}
