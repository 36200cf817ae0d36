package yo.host.ui.landscape.category;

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

import common.util.Logger;
import core.lib.event.LiveValue;
import app.events.Signal;

import rs.lib.mp.BuildInfo;
import rs.lib.mp.event.ListenerFactory;

import yo.host.Host;
import yo.host.model.LicenseManager;
import yo.host.model.HostModel;
import yo.host.ui.landscape.OrganizerParams;
import yo.host.ui.landscape.card.LandscapeCardFragment;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.host.ui.landscape.repository.CategoriesRepository;
import yo.host.ui.landscape.selection.SelectionController;
import yo.host.ui.landscape.view.state.ActivityStartRequest;
import yo.host.ui.landscape.view.state.PremiumOfferCommand;
import yo.host.ui.landscape.view.state.SelectionState;
import yo.host.ui.landscape.view.state.UiCommand;
import yo.host.ui.landscape.view.state.list.ItemUpdate;
import yo.host.ui.landscape.view.state.list.LoadingState;

public final class CategoryItemsViewModel extends AndroidViewModel {
    /**
     * Request code for the landscape card; onLandscapeCardResult expects results for this code.
     */
    public static int LANDSCAPE_CARD_REQUEST_CODE = 1;

    private Bundle args;
    public final Signal<ActivityStartRequest> onStartActivity = new Signal<>();
    public final Signal<UiCommand> onCommand = new Signal<>();
    public final Signal<LandscapeViewItem> onLandscapeSelected = new Signal<>();
    public final Signal<SelectionState> onSelectionStateChange = new Signal<>();
    public final Signal<ItemUpdate> onItemUpdate = new Signal<>();
    public final Signal<Object> onFinish = new Signal<>();
    /**
     * Both values start empty; startWithArgs or a repository update fills them.
     */
    private final LiveValue<Boolean> loading = new LiveValue<>(null, 1, null);
    private LiveValue<List<LandscapeViewItem>> items = new LiveValue<>(null, 1, null);
    private final CategoriesRepository repository = new CategoriesRepository();
    private final Observer<LoadingState> stateObserver = new Observer<LoadingState>() {
        @Override
        public void onChanged(LoadingState state) {
            onCategoryUpdated(state);
        }
    };
    private final Observer<List<CategoryViewItem>> categoriesObserver = new Observer<List<CategoryViewItem>>() {
        @Override
        public void onChanged(List<CategoryViewItem> categories) {
            onItemsUpdated(categories);
        }
    };
    private final Lazy<String> categoryTitle;
    private final SelectionController selectionController;

    public CategoryItemsViewModel(Application application) {
        super(application);
        categoryTitle = LazyKt.lazy(() -> {
            String title = getCategory().title;
            if (title == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }
            return title;
        });
        selectionController = new SelectionController();
    }

    /**
     * Fetches all categories with default params, then picks out this category in onItemsUpdated.
     * Observers are attached before load so the first emission is not missed.
     */
    private void loadItems() {
        Logger.debug("CategoryItemsViewModel", "loadItems");
        repository.setParams(OrganizerParams.Companion.fromBundle(new Bundle()));
        // observeForever has no lifecycle, so dispose must remove these observers.
        repository.getCategories().observeForever(categoriesObserver);
        repository.getState().observeForever(stateObserver);
        repository.load();
    }

    @Override
    protected void onCleared() {
        dispose();
    }

    public final void dispose() {
        repository.getCategories().removeObserver(categoriesObserver);
        repository.getState().removeObserver(stateObserver);
        repository.dispose();
        selectionController.dispose();
        onCommand.removeAll();
        onLandscapeSelected.removeAll();
        onSelectionStateChange.removeAll();
        onItemUpdate.removeAll();
        loading.dispose();
        items.dispose();
        onFinish.removeAll();
        onStartActivity.removeAll();
    }

    public final SelectionController getSelectionController() {
        return selectionController;
    }

    /**
     * Requires startWithArgs to have run and a categoryItem parcelable in args; throws otherwise.
     */
    public final CategoryViewItem getCategory() {
        Parcelable parcelable = args.getParcelable("categoryItem");
        if (parcelable == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        return (CategoryViewItem) parcelable;
    }

    public final LiveValue<List<LandscapeViewItem>> getItems() {
        return items;
    }

    public final LiveValue<Boolean> getLoading() {
        return loading;
    }

    public final String getLocationName() {
        String locationName = args.getString("locationName");
        if (locationName == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        return locationName;
    }

    public final boolean isGeoLocation() {
        return args.getBoolean("isGeoLocation");
    }

    /**
     * Long-press selection is offered only in debug builds, and only for editable items when not
     * already selecting.
     */
    public final boolean onItemLongClick(int position, LandscapeViewItem viewItem) {
        if (!BuildInfo.isDebug) {
            return false;
        }
        SelectionState state = (SelectionState) selectionController.getState().getValue();
        if (viewItem.isEditable && (state == null || !state.isSelectionMode)) {
            selectionController.startSelection(position, viewItem);
            return true;
        }
        return false;
    }

    /**
     * Must be called before any getter that reads args. Each call adds another pair of selection
     * listeners, so call it once per instance.
     */
    public final void startWithArgs(Bundle args) {
        this.args = args;
        Logger.debug("CategoryItemsViewModel", "startWithArgs: " + getCategoryTitle());
        selectionController.onItemUpdate.add(ListenerFactory.create(update -> {
            onItemUpdate.dispatch((ItemUpdate) update);
            return Unit.INSTANCE;
        }));
        selectionController.getState().add(ListenerFactory.create(state -> {
            onSelectionStateChange.dispatch((SelectionState) state);
            return Unit.INSTANCE;
        }));
        // A category that already carries items is shown straight away; an empty one triggers a
        // repository load.
        if (getCategory().items.isEmpty()) {
            loadItems();
        } else {
            Logger.debug("CategoryItemsViewModel", "onItemsUpdated: count=" + getCategory().items.size());
            loading.setValue(false);
            items.setValue(getCategory().items);
        }
    }

    private void onCategoryUpdated(LoadingState state) {
        Logger.debug("CategoryItemsViewModel", "onCategoryUpdated:");
        // Intermediate loading states are ignored; only a finished load pushes categories on.
        if (state.isLoading) {
            return;
        }
        Object categories = repository.getCategories().getValue();
        if (categories == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        onItemsUpdated((List) categories);
    }

    private void onItemsUpdated(List<CategoryViewItem> list) {
        Logger.debug("CategoryItemsViewModel", "onItemsUpdated: count=" + list.size());
        // An empty result only clears the spinner; items keep their previous value.
        if (list.isEmpty()) {
            loading.setValue(false);
            return;
        }
        CategoryViewItem category = null;
        for (CategoryViewItem candidate : list) {
            if (Objects.equals(getCategory().id, candidate.id)) {
                category = candidate;
                break;
            }
        }
        // While the repository is still loading, a missing category is expected; once loading is
        // done it is an error.
        if (category == null && repository.isLoading()) {
            return;
        }
        if (category == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        if (category.isLoading) {
            return;
        }
        // Skips re-emitting an equal list so observers do not redraw for no change.
        if (Objects.equals(items.getValue(), category.items)) {
            return;
        }
        category.items = category.items;
        loading.setValue(false);
        items.setValue(category.items);
    }

    public final void onItemClick(int position, LandscapeViewItem item) {
        SelectionState state = (SelectionState) selectionController.getState().getValue();
        // In selection mode a tap toggles selection instead of opening the card.
        if (state != null && state.isSelectionMode) {
            selectionController.toggleSelection(position, item);
            return;
        }
        Host host = Host.geti();
        HostModel model = host.getModel();
        LicenseManager licenseManager = model.getLicenseManager();
        if (item.isPremium) {
            // Premium items without an unlimited license show the offer instead of the card.
            if (!licenseManager.isUnlimited()) {
                onCommand.dispatch(new PremiumOfferCommand(true, item.id));
                return;
            }
        }
        ActivityStartRequest request = new ActivityStartRequest();
        request.requestCode = LANDSCAPE_CARD_REQUEST_CODE;
        request.intent = LandscapeCardFragment.Companion.createIntent(getLocationName(), isGeoLocation(), item, 0);
        onStartActivity.dispatch(request);
    }

    public final void onLandscapeCardResult(int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; other results, such as a cancelled card, leave the selection
        // unchanged.
        if (resultCode != -1) {
            return;
        }
        if (data == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        LandscapeViewItem item = (LandscapeViewItem) data.getParcelableExtra("item");
        if (item == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        selectItem(item);
        onLandscapeSelected.dispatch(item);
    }

    /**
     * Keeps at most one item selected, sending a change update for both the old and new positions.
     * The selected id must be in the list, or get(-1) throws.
     */
    private void selectItem(LandscapeViewItem selectedItem) {
        Object value = items.getValue();
        if (value == null) {
            throw new IllegalStateException("Required value was null.".toString());
        }
        List<LandscapeViewItem> list = (List<LandscapeViewItem>) value;

        // Clear the previous selection
        int previousIndex = -1;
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
            onItemUpdate.dispatch(ItemUpdate.Companion.changed(previousIndex));
        }

        int newIndex = -1;
        index = 0;
        for (LandscapeViewItem item : list) {
            if (Objects.equals(item.id, selectedItem.id)) {
                newIndex = index;
                break;
            }
            index++;
        }
        list.get(newIndex).selected = true;
        onItemUpdate.dispatch(ItemUpdate.Companion.changed(newIndex));
    }

    public final String getCategoryTitle() {
        return categoryTitle.getValue();
    }

    public final boolean isCategoryEditable() {
        // Items of this screen are never editable as a category.
        return false;
    }
}
