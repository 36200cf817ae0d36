/*
 * Holds the state of a screen that lists the landscapes of one category, read from the Bundle
 * given to startWithArgs, and turns clicks into signals that the views and the organizer listen
 * to. If the category in that Bundle already carries items, they are published at once. Otherwise
 * the repository's category list is observed and searched for the matching id. A
 * SelectionController drives action mode, and its updates are forwarded through onItemUpdate and
 * onSelectionStateChange. Clicking an item opens a landscape card, or an unlock dialog for a
 * premium item when the subscription is not unlimited, and the card's result marks the chosen item
 * selected; dispose removes every observer and listener.
 */
package yo.host.ui.landscape.category;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.Observer;

import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import app.core.DebugLog;
import app.events.ObservableValue;
import app.events.Signal;

import rs.lib.core.Debug2;
import rs.lib.mp.event.ListenerKt;

import yo.host.Host;
import yo.host.YoHost;
import yo.host.migration2.SubscriptionStatus;
import yo.host.model.HostModel;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.host.ui.landscape.repository.ViewItemRepository;
import yo.host.ui.landscape.selection.SelectionController;
import yo.host.ui.landscape.actionmode2.LandscapeArgs;
import yo.host.ui.landscape.actionmode.model.UnlockDialogState;
import yo.host.ui.landscape.actionmode2.ActionModeState;
import yo.host.ui.landscape.actionmode.model.DialogState;
import yo.host.ui.landscape.actionmode.model.LandscapeFactory;
import yo.host.ui.landscape.repository.Resource;

public final class CategoryItemsViewModel extends AndroidViewModel {
    /**
     * A mutable static shared by all instances; onItemClick stamps it on every card launch
     * request.
     */
    public static int LANDSCAPE_CARD_REQUEST_CODE = 1;

    /**
     * Null until startWithArgs runs, so getCategory, getLocationName and isGeoLocation must not be
     * called before it.
     */
    private Bundle args;
    public final Signal<LandscapeArgs> onStartActivity = new Signal<>();
    public final Signal<DialogState> onCommand = new Signal<>();
    public final Signal<LandscapeViewItem> onLandscapeSelected = new Signal<>();
    public final Signal<ActionModeState> onSelectionStateChange = new Signal<>();
    public final Signal<LandscapeFactory> onItemUpdate = new Signal<>();
    public final Signal<Object> onFinish = new Signal<>();
    /**
     * Only ever set to false here: when items are published, when an empty category list arrives,
     * or when the Bundle already had items.
     */
    private final ObservableValue<Boolean> loading = new ObservableValue<>(null, 1, null);
    /**
     * The published list; selectItem flips the selected flags of its entries in place rather than
     * publishing a new list.
     */
    private ObservableValue<List<LandscapeViewItem>> items = new ObservableValue<>(null, 1, null);
    private final ViewItemRepository repository = new ViewItemRepository();
    /**
     * Fires on showcase resource changes; once a state is no longer loading, it re-runs the
     * current category list through onItemsUpdated.
     */
    private final Observer<Resource<List<CategoryViewItem>>> stateObserver = new Observer<Resource<List<CategoryViewItem>>>() {
        @Override
        public void onChanged(Resource<List<CategoryViewItem>> state) {
            onCategoryUpdated(state);
        }
    };
    private final Observer<List<CategoryViewItem>> categoriesObserver = new Observer<List<CategoryViewItem>>() {
        @Override
        public void onChanged(List<CategoryViewItem> categories) {
            onItemsUpdated(categories);
        }
    };
    /**
     * Computed on first getCategoryTitle call, which startWithArgs makes in its log line, and
     * cached afterwards; it throws if the category has no title.
     */
    private final Lazy<String> categoryTitle;
    private final SelectionController selectionController;

    public CategoryItemsViewModel(Application application) {
        super(application);
        categoryTitle = LazyKt.lazy(() -> {
            String title = getCategory().getTitle();
            if (title == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return title;
        });
        selectionController = new SelectionController();
    }

    private void loadItems() {
        DebugLog.debug("CategoryItemsViewModel", "loadItems");
        // Organizer params come from an empty Bundle, not from args.
        repository.setOrganizerParams(LandscapeOrganizerParams.fromBundle(new Bundle()));
        // Observers are attached before loadItems so that values emitted during the load reach
        // them; observeForever also delivers any value the LiveData already holds.
        repository.getCategoryItems().observeForever(categoriesObserver);
        repository.getShowcaseRepository().getLiveItems().observeForever(stateObserver);
        repository.loadItems();
    }

    @Override
    protected void onCleared() {
        dispose();
    }

    public final void dispose() {
        // Mirrors the registration in loadItems; removing a LiveData observer that was never added
        // has no effect, so this is harmless when the Bundle already held items.
        repository.getCategoryItems().removeObserver(categoriesObserver);
        repository.getShowcaseRepository().getLiveItems().removeObserver(stateObserver);
        repository.unobserveShowcase();
        selectionController.dispose();
        onCommand.removeAll();
        onLandscapeSelected.removeAll();
        onSelectionStateChange.removeAll();
        onItemUpdate.removeAll();
        loading.removeAll();
        items.removeAll();
        onFinish.removeAll();
        onStartActivity.removeAll();
    }

    public final SelectionController getSelectionController() {
        return selectionController;
    }

    public final CategoryViewItem getCategory() {
        // Read from args on every call without caching; a missing "categoryItem" entry throws
        // IllegalStateException.
        Parcelable parcelable = args.getParcelable("categoryItem");
        if (parcelable == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return (CategoryViewItem) parcelable;
    }

    public final ObservableValue<List<LandscapeViewItem>> getItems() {
        return items;
    }

    public final ObservableValue<Boolean> getLoading() {
        return loading;
    }

    public final String getLocationName() {
        String locationName = args.getString("locationName");
        if (locationName == null) {
            throw new IllegalStateException("Required value was null.");
        }
        return locationName;
    }

    public final boolean isGeoLocation() {
        // Bundle.getBoolean yields false when the key is absent.
        return args.getBoolean("isGeoLocation");
    }

    public final boolean onItemLongClick(int position, LandscapeViewItem viewItem) {
        // With Debug2.isDebug false, long clicks are not consumed and never start selection.
        if (!Debug2.isDebug) {
            return false;
        }
        ActionModeState state = (ActionModeState) selectionController.getState().getValue();
        // Selection starts only when no action mode is running; returning true consumes the long
        // click.
        if (viewItem.isSelectable() && (state == null || !state.started)) {
            selectionController.startSelection(position, viewItem);
            return true;
        }
        return false;
    }

    public final void startWithArgs(Bundle args) {
        this.args = args;
        DebugLog.debug("CategoryItemsViewModel", "startWithArgs: " + getCategoryTitle());
        // Forwards the controller's item updates and state changes to this model's own signals,
        // which the views observe.
        selectionController.onItemUpdate.add(ListenerKt.toListener(update -> {
            onItemUpdate.dispatch((LandscapeFactory) update);
            return Unit.INSTANCE;
        }));
        selectionController.getState().add(ListenerKt.toListener(state -> {
            onSelectionStateChange.dispatch((ActionModeState) state);
            return Unit.INSTANCE;
        }));
        // A category parcel that already holds items, say three, is published directly with
        // loading ended and the repository left untouched; an empty one triggers loadItems.
        if (getCategory().getItems().isEmpty()) {
            loadItems();
        } else {
            DebugLog.debug("CategoryItemsViewModel", "onItemsUpdated: count=" + getCategory().getItems().size());
            loading.setValue(false);
            items.setValue(getCategory().getItems());
        }
    }

    private void onCategoryUpdated(Resource<List<CategoryViewItem>> state) {
        DebugLog.debug("CategoryItemsViewModel", "onCategoryUpdated:");
        // Intermediate loading states are ignored; throws if the repository has no category list
        // yet.
        if (state.isLoading()) {
            return;
        }
        Object categories = repository.getCategoryItems().getValue();
        if (categories == null) {
            throw new IllegalStateException("Required value was null.");
        }
        onItemsUpdated((List) categories);
    }

    private void onItemsUpdated(List<CategoryViewItem> list) {
        DebugLog.debug("CategoryItemsViewModel", "onItemsUpdated: count=" + list.size());
        // An empty list ends loading but leaves items unchanged.
        if (list.isEmpty()) {
            loading.setValue(false);
            return;
        }
        CategoryViewItem category = null;
        for (CategoryViewItem candidate : list) {
            if (Objects.equals(getCategory().getId(), candidate.getId())) {
                category = candidate;
                break;
            }
        }
        // If the category is not found before the showcase has loaded, it waits for a later
        // update; if it is still missing after loading, this throws.
        if (category == null && !repository.isShowcaseLoaded()) {
            return;
        }
        if (category == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // A locked category publishes nothing and leaves loading as it was.
        if (category.getLocked()) {
            return;
        }
        // An equal list is not republished, which avoids a redundant update for the views.
        if (Objects.equals(items.getValue(), category.getItems())) {
            return;
        }
        category.setItems(category.getItems());
        loading.setValue(false);
        items.setValue(category.getItems());
    }

    public final void onItemClick(int position, LandscapeViewItem item) {
        ActionModeState state = (ActionModeState) selectionController.getState().getValue();
        // While action mode is running, a click toggles the item's selection instead of opening
        // its card.
        if (state != null && state.started) {
            selectionController.toggleSelection(position, item);
            return;
        }
        YoHost host = Host.geti();
        HostModel model = host.getModel();
        SubscriptionStatus licenseManager = model.getSubscription();
        if (item.premium) {
            if (!licenseManager.isUnlimited()) {
                // The dialog state carries true and the landscape id, and no card is opened.
                onCommand.dispatch(new UnlockDialogState(true, item.landscapeId));
                return;
            }
        }
        LandscapeArgs request = new LandscapeArgs();
        request.requestCode = LANDSCAPE_CARD_REQUEST_CODE;
        // The card receives the location name, the geo flag, the item and 0.
        request.extras = LandscapeCardFragment.Companion.createArguments(getLocationName(), isGeoLocation(), item, 0);
        onStartActivity.dispatch(request);
    }

    public final void onLandscapeCardResult(int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled card, leave the selection unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (data == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // The card is expected to return the chosen landscape under the "item" extra.
        LandscapeViewItem item = (LandscapeViewItem) data.getParcelableExtra("item");
        if (item == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Flags are updated before the dispatch, so listeners of onLandscapeSelected see the new
        // selection.
        selectItem(item);
        onLandscapeSelected.dispatch(item);
    }

    private void selectItem(LandscapeViewItem selectedItem) {
        Object value = items.getValue();
        if (value == null) {
            throw new IllegalStateException("Required value was null.");
        }
        List<LandscapeViewItem> list = (List<LandscapeViewItem>) value;

        // Clear the previous selection
        int previousIndex = -1;
        // Only the first selected entry is cleared. For example, with [A, B(selected), C] and C
        // returned, index 1 is cleared and an update is dispatched for 1; then index 2 is set and
        // dispatched.
        int index = 0;
        for (LandscapeViewItem item : list) {
            if (item.selected) {
                previousIndex = index;
                break;
            }
            index++;
        }
        if (previousIndex != -1) {
            list.get(previousIndex).selected = false;
            onItemUpdate.dispatch(LandscapeFactory.companion.create(previousIndex));
        }

        int newIndex = -1;
        index = 0;
        for (LandscapeViewItem item : list) {
            // The match is by landscapeId through Objects.equals, so null ids compare without
            // throwing.
            if (Objects.equals(item.landscapeId, selectedItem.landscapeId)) {
                newIndex = index;
                break;
            }
            index++;
        }
        list.get(newIndex).selected = true;
        onItemUpdate.dispatch(LandscapeFactory.companion.create(newIndex));
    }

    public final String getCategoryTitle() {
        return categoryTitle.getValue();
    }

    public final boolean isCategoryEditable() {
        // Category contents here are never editable.
        return false;
    }

    public final boolean isSelectable() {
        ActionModeState state = (ActionModeState) selectionController.getState().getValue();
        // True only while an action mode has started; the controller's state is null before any
        // selection.
        return state != null && state.started;
    }

    /**
     * Drops the listeners of the screen's views; those of the organizer (onLandscapeSelected,
     * onFinish) stay.
     */
    public final void clearObservers() {
        loading.removeAll();
        items.removeAll();
        onItemUpdate.removeAll();
        onSelectionStateChange.removeAll();
        onCommand.removeAll();
        onStartActivity.removeAll();
    }
}
