/*
 * Keeps the selection of a landscape list and drives the action mode state from it. startSelection
 * publishes a started state and then toggles the first item. Each toggle keeps the position map
 * and the items' selected flags in step and reports the changed position. When the map empties, or
 * the action mode is destroyed, finishSelection clears every flag and publishes a stopped state.
 * The state observable and onItemUpdate are what the list observes, and dispose drops their
 * listeners.
 */
package yo.host.ui.landscape.selection;

import java.util.LinkedHashMap;
import java.util.Map;

import app.events.ObservableValue;
import app.events.Signal;

import yo.host.ui.landscape.actionmode.model.LandscapeFactory;
import yo.host.ui.landscape.actionmode2.ActionModeState;
import yo.host.ui.landscape.actionmodeui.ActionModeListener;
import yo.host.ui.landscape.holder.LandscapeViewItem;

/**
 * Selection mode of a landscape list: which items are selected, by position, and the action mode
 * state that follows them. Each item whose selection changes is reported on onItemUpdate.
 */
public final class SelectionController implements ActionModeListener {
    public final Signal<LandscapeFactory> onItemUpdate = new Signal<>();
    private final ObservableValue<ActionModeState> state = new ObservableValue<>(null);
    /**
     * Keyed by list position in the order of selection; a position toggled off is removed, so the
     * map holds only selected items.
     */
    private final Map<Integer, LandscapeViewItem> selected = new LinkedHashMap<>();

    public ObservableValue<ActionModeState> getState() {
        return state;
    }

    public void startSelection(int position, LandscapeViewItem item) {
        ActionModeState started = new ActionModeState(true);
        // Delete is turned off before the state is published, so observers of this state never see
        // it enabled.
        started.actions.delete = false;
        state.setValue(started);
        // Expects the item to be unselected; if it already were, the toggle would deselect it and,
        // with an empty map, end the mode at once.
        toggleSelection(position, item);
    }

    /**
     * Deselecting the last selected item ends selection mode.
     */
    public void toggleSelection(int position, LandscapeViewItem item) {
        // The item's own flag sets the direction of the toggle, and the map follows it.
        item.selected = !item.selected;
        if (item.selected) {
            selected.put(position, item);
        } else {
            selected.remove(position);
        }
        // Deselection is reported too, so the row is redrawn either way.
        onItemUpdate.dispatch(LandscapeFactory.companion.create(position));
        if (selected.isEmpty()) {
            finishSelection();
        }
    }

    public void finishSelection() {
        for (Map.Entry<Integer, LandscapeViewItem> entry : selected.entrySet()) {
            entry.getValue().selected = false;
            // Every cleared position is reported, so each highlighted row is redrawn.
            onItemUpdate.dispatch(LandscapeFactory.companion.create(entry.getKey()));
        }
        selected.clear();
        ActionModeState current = state.getValue();
        // A stop is published only while a started state is current, so a second call, such as
        // onDestroyActionMode after the last deselect, publishes nothing more.
        if (current != null && current.started) {
            state.setValue(new ActionModeState(false));
        }
    }

    public void dispose() {
        onItemUpdate.removeAll();
        // Listeners are dropped and the map cleared without resetting the items' selected flags.
        state.removeAll();
        selected.clear();
    }

    @Override
    public void onDestroyActionMode() {
        finishSelection();
    }

    // The list offers no item actions: all four menu items stay hidden.
    @Override
    public void onDeleteItemClick() {
    }

    @Override
    public void onShareItemClick() {
    }

    @Override
    public void onEditItemClick() {
    }

    @Override
    public void onOpenItemPropsClick() {
    }
}
