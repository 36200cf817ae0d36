/*
 * Supplies the "Random" category as a single item with id "#random". Its thumbnail shows the
 * landscape the random landscape manager is on or is about to switch to. decorate builds the
 * category, and updateThumbnail later refreshes that item's thumbnail from the same lookup.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import rs.lib.mp.locale.LocaleManager;

import yo.host.RandomLandscapeManager;
import yo.host.YoHost;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.host.ui.landscape.repository.decorator.CategoryViewItemListDecorator;
import yo.lib.model.server.LandscapeServer;

public final class RandomLandscapeRepository implements CategoryViewItemListDecorator {
    private boolean randomEnabled;

    static {
        new Companion();
    }

    /**
     * Null when there is no landscape id, leaving the item without a thumbnail.
     */
    private final String getThumbnailUrl() {
        String currentLandscapeId = getCurrentLandscapeId();
        if (currentLandscapeId != null) {
            String shortId = LandscapeServer.getShortId(currentLandscapeId);
            return LandscapeServer.resolvePhotoThumbnailUrl(shortId);
        }
        return null;
    }

    /**
     * When a switch is due and a next id exists, the next id is returned, so the thumbnail shows
     * the landscape about to appear. Otherwise the current id is returned, which may be null.
     */
    public final String getCurrentLandscapeId() {
        YoHost host = YoHost.getInstance();
        RandomLandscapeManager shortcutManager = host.getShortcutManager().getRandomLandscapeManager();
        String currentId = shortcutManager.getCurrentId();
        String nextId = shortcutManager.getNextId();
        return (!shortcutManager.isSwitchDue() || nextId == null) ? currentId : nextId;
    }

    public final void setRandomEnabled(boolean randomEnabled) {
        this.randomEnabled = randomEnabled;
    }

    @Override // yo.host.ui.landscape.repository.decorator.CategoryViewItemListDecorator
    public List<CategoryViewItem> decorate(List<CategoryViewItem> list) {
        CategoryViewItem categoryViewItem = new CategoryViewItem("random", LocaleManager.getString("Random"));
        // The new badge shows only when random switching is enabled through setRandomEnabled.
        if (this.randomEnabled) {
            categoryViewItem.setShowNewBadge(true);
        }
        LandscapeViewItem landscapeViewItem = new LandscapeViewItem("random", "#random");
        landscapeViewItem.thumbnailUrl = getThumbnailUrl();
        ArrayList<LandscapeViewItem> arrayList = new ArrayList<>(1);
        arrayList.add(landscapeViewItem);
        categoryViewItem.setItems(arrayList);
        // CollectionsKt.plus returns a new list with the category at the end, leaving the input
        // list unchanged.
        return CollectionsKt.plus(list, categoryViewItem);
    }

    public final void updateThumbnail(CategoryViewItem categoryViewItem) {
        // Expects a category built by decorate, whose first item is the random one. An empty item
        // list would throw.
        LandscapeViewItem landscapeViewItem = categoryViewItem.getItems().get(0);
        landscapeViewItem.thumbnailUrl = getThumbnailUrl();
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
