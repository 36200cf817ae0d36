/*
 * Keeps the list of selected landscapes and derives the action mode's state and single-cell
 * redraws from it. The live data for activity requests, dialogs and progress, the edit controller,
 * the category map and the params come in through setters. They must be set before the matching
 * action runs: edit needs the edit controller, properties the activity requests, and delete the
 * categories and progress. Every selection change dispatches itemChanged for one cell and
 * publishes a new ActionModeState.
 */
package yo.host.ui.landscape.actionmode3;

import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.events.ObservableValue;
import app.events.Signal;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.actionmode.SingleEventLiveData;
import yo.host.ui.landscape.actionmode.model.CategoryQuery;
import yo.host.ui.landscape.actionmode.model.DialogState;
import yo.host.ui.landscape.actionmode.model.LandscapeFactory;
import yo.host.ui.landscape.actionmode2.ActionModeItem;
import yo.host.ui.landscape.actionmode2.ActionModeState;
import yo.host.ui.landscape.actionmode2.ActionStatus;
import yo.host.ui.landscape.actionmode2.LandscapeArgs;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;

/**
 * The organizer's action mode over the user's own landscapes: a long click starts it, clicks
 * toggle the selection, and the menu edits, opens or deletes the selected landscapes.
 * Menu actions arrive as an ActionModeItem whose index is the action: 0 edit, 1 properties,
 * 3 delete.
 */
public final class ActionModeController {
    /**
     * Each event names a category and a position, so one cell can be redrawn rather than the whole
     * list.
     */
    public final Signal<LandscapeFactory> itemChanged = new Signal<>();
    /**
     * Starts out not started, so a finish before any selection publishes nothing.
     */
    private final ObservableValue<ActionModeState> state = new ObservableValue<>(new ActionModeState(false));
    private final MutableLiveData<CategoryQuery> categoryChanges = new SingleEventLiveData<>();
    /**
     * Kept in selection order; edit and properties act on the first entry.
     */
    private final List<LandscapeViewItem> selectedItems = new ArrayList<>();
    private MutableLiveData<LandscapeArgs> activityRequests;
    private MutableLiveData<DialogState> dialogState;
    private MutableLiveData<ActionStatus> progressState;
    private EditLandscapeController editController;
    private Map<String, CategoryViewItem> categories;
    private LandscapeOrganizerParams params;

    public ObservableValue<ActionModeState> getState() {
        return state;
    }

    public LiveData<CategoryQuery> getCategoryChanges() {
        return categoryChanges;
    }

    public void setActivityRequestLiveData(MutableLiveData<LandscapeArgs> liveData) {
        activityRequests = liveData;
    }

    public void setDialogLiveData(MutableLiveData<DialogState> liveData) {
        dialogState = liveData;
    }

    public void setProgressLiveData(MutableLiveData<ActionStatus> liveData) {
        progressState = liveData;
    }

    public void setEditController(EditLandscapeController controller) {
        editController = controller;
    }

    public void setCategories(Map<String, CategoryViewItem> categories) {
        this.categories = categories;
    }

    public void setParams(LandscapeOrganizerParams params) {
        this.params = params;
    }

    public void startActionMode(int position, LandscapeViewItem item) {
        // The long-clicked item becomes the only selection.
        selectedItems.clear();
        toggleItem(position, item);
    }

    /**
     * Selects or unselects the item; unselecting the last one ends the action mode.
     */
    public void toggleItem(int position, LandscapeViewItem item) {
        if (!item.isSelectable()) {
            return;
        }
        // Membership decides the new flag, so a second toggle of the same item undoes the first.
        item.selected = !selectedItems.contains(item);
        if (item.selected) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        // The cell is redrawn before the mode ends or updates, so it shows its new flag either
        // way.
        dispatchItemChanged(item.category, position);
        if (selectedItems.isEmpty()) {
            finish();
            return;
        }
        publishState(true);
    }

    public void onActionItemClick(ActionModeItem action) {
        if (selectedItems.isEmpty()) {
            return;
        }
        LandscapeViewItem item = selectedItems.get(0);
        // Edit ends the mode at once; properties keeps it open until onEditFinished, and delete
        // ends it itself.
        if (action.index == 0) {
            editController.onEditItem(item);
            finish();
        } else if (action.index == 1) {
            LandscapeArgs args = new LandscapeArgs();
            args.requestCode = 6;
            // The uri is parsed from the landscape id, so the id is expected to be a uri string.
            args.uri = Uri.parse(item.landscapeId);
            activityRequests.setValue(args);
        } else if (action.index == 3) {
            deleteSelected();
        }
    }

    /**
     * The properties screen may have renamed the landscape, so its category is redrawn.
     */
    public void onEditFinished() {
        if (!selectedItems.isEmpty()) {
            CategoryQuery query = new CategoryQuery(selectedItems.get(0).category);
            // Asks for the whole category to be reloaded, not just the cell.
            query.fullUpdate = true;
            categoryChanges.setValue(query);
        }
        finish();
    }

    public void finish() {
        for (LandscapeViewItem item : selectedItems) {
            item.selected = false;
            CategoryViewItem category = categories != null ? categories.get(item.category) : null;
            // A missing category map, or an item no longer in its category, gives position -1.
            dispatchItemChanged(item.category, category != null ? category.getItems().indexOf(item) : -1);
        }
        selectedItems.clear();
        ActionModeState current = state.getValue();
        // A second finish, or one before any start, publishes nothing new.
        if (current != null && current.started) {
            publishState(false);
        }
    }

    public void dispose() {
        // All listeners are dropped, including the fragment's, so a disposed controller sends no
        // more events.
        itemChanged.removeAll();
        state.removeAll();
        selectedItems.clear();
    }

    private void deleteSelected() {
        // Progress is shown for the whole loop and hidden after it.
        progressState.setValue(new ActionStatus(true));
        LandscapeDeleter deleter = new LandscapeDeleter(Picasso.get());
        for (LandscapeViewItem item : selectedItems) {
            CategoryViewItem category = categories.get(item.category);
            // A landscape that could not be deleted, or whose category is unknown, stays in its
            // row untouched.
            if (!deleter.deleteLandscape(item) || category == null) {
                continue;
            }
            // The row is rebuilt as a new list and set back. The old index is taken before removal
            // so the removal notice points at the right cell: deleting c from [a, b, c, d] sends
            // position 2 and leaves [a, b, d].
            List<LandscapeViewItem> items = new ArrayList<>(category.getItems());
            LandscapeFactory update = new LandscapeFactory();
            update.categoryId = category.getId();
            update.position = items.indexOf(item);
            update.hidden = true;
            items.remove(item);
            category.setItems(items);
            itemChanged.dispatch(update);
        }
        selectedItems.clear();
        progressState.setValue(new ActionStatus(false));
        // The mode ends without going through finish, so no per-item redraw follows the removals.
        publishState(false);
    }

    private void dispatchItemChanged(String categoryId, int position) {
        // The factory sets the position; the category is filled in afterwards.
        LandscapeFactory update = LandscapeFactory.companion.create(position);
        update.categoryId = categoryId;
        itemChanged.dispatch(update);
    }

    /**
     * Edit and properties work on one landscape, delete on any number.
     */
    private void publishState(boolean started) {
        ActionModeState next = new ActionModeState(started);
        // Example: two selected items turn edit and props off and delete on; one selected item
        // turns all three on.
        boolean single = selectedItems.size() == 1;
        next.actions.edit = single;
        next.actions.props = single;
        next.actions.delete = !selectedItems.isEmpty();
        state.setValue(next);
    }
}
