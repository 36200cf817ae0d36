/*
 * Fans out location-row taps to four signals, one each for info, icon, whole-row and use-current
 * taps, so listeners subscribe here instead of on row views. clearAll drops every subscriber from
 * all four signals.
 */
package yo.host.ui.location.organizer.view;

import app.events.Signal;

public final class ItemController {
    public final Signal<OrganizerItemState> infoEvents = new Signal<>();
    public final Signal<OrganizerItemState> iconEvents = new Signal<>();
    public final Signal<OrganizerItemState> itemEvents = new Signal<>();
    public final Signal<OrganizerItemState> useCurrentEvents = new Signal<>();

    public final void clearAll() {
        iconEvents.removeAll();
        itemEvents.removeAll();
        infoEvents.removeAll();

        useCurrentEvents.removeAll();
    }

    /**
     * Each handler dispatches the tapped item unchanged, and listeners receive it as an
     * OrganizerItemState.
     */
    public final void onIconClick(LocationItem locationItem) {
        iconEvents.dispatch(locationItem);
    }

    public final void onItemClick(LocationItem locationItem) {
        itemEvents.dispatch(locationItem);
    }

    public final void onInfoClick(LocationItem locationItem) {
        infoEvents.dispatch(locationItem);
    }

    public final void onUseCurrentClick(LocationItem locationItem) {
        useCurrentEvents.dispatch(locationItem);
    }
}
