/*
 * Adds a "Nearby" category of landscapes tied to the current location to a category list. decorate
 * calls loadItems, which reads the landscape items from the server info of the LocationInfo given
 * through setLocationInfo. toItems turns each one into a NearItem with an id and thumbnail URL
 * resolved by LandscapeServer. setLocationInfo must be called before decorate, because loadItems
 * uses the field without a null check.
 */
package yo.host.ui.landscape.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.DebugLog;

import rs.lib.mp.locale.LocaleManager;

import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.host.ui.landscape.holder.NearItem;
import yo.host.ui.landscape.repository.decorator.CategoryViewItemListDecorator;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.server.LandscapeServer;

public final class LocationLandscapeRepository implements CategoryViewItemListDecorator {
    private LocationInfo locationInfo;

    static {
        new Companion();
    }

    @Override // yo.host.ui.landscape.repository.decorator.CategoryViewItemListDecorator
    public List<CategoryViewItem> decorate(List<CategoryViewItem> list) {
        CategoryViewItem categoryViewItem = new CategoryViewItem("near", LocaleManager.getString("Nearby"));
        List<LandscapeViewItem> loadItems = loadItems();
        if (!loadItems.isEmpty()) {
            categoryViewItem.setItems(loadItems);
        }
        if (loadItems.isEmpty()) {
            return list;
        }
        list.add(categoryViewItem);
        return list;
    }

    private final List<LandscapeViewItem> loadItems() {
        DebugLog.logDebug("LocationLandscapeRepository", "loadItems: started");
        long currentTimeMillis = System.currentTimeMillis();
        LocationInfo currentLocationInfo = this.locationInfo;
        // Also reached through getServerInfo, so the server info must be present on the location.
        ServerLocationInfo.LandscapeItem[] landscapeItems = currentLocationInfo.getServerInfo().getLandscapeItems();
        List<LandscapeViewItem> items = new ArrayList<>();
        items.addAll(toItems(landscapeItems));
        // Logs how many milliseconds loading took, for debugging only.
        DebugLog.logDebug("LocationLandscapeRepository", "loadItems: finished in " + (System.currentTimeMillis() - currentTimeMillis) + " ms");
        return items;
    }

    /**
     * A null array yields an empty list, which makes decorate leave the category list alone.
     */
    private final List<NearItem> toItems(ServerLocationInfo.LandscapeItem[] landscapeItems) {
        ArrayList arrayList = new ArrayList();
        if (landscapeItems == null) {
            return arrayList;
        }
        DebugLog.logDebug("LocationLandscapeRepository", "init adapter: landscape " + landscapeItems.length);
        LandscapeInfoCollection landscapeInfoCollection = LandscapeInfoCollection.geti();
        for (ServerLocationInfo.LandscapeItem landscapeItem : landscapeItems) {
            // The landscape id is the photo landscape URL built from the short id. The same value
            // is used to look the landscape up in the shared collection.
            String landscapeId = LandscapeServer.resolvePhotoLandscapeUrl(landscapeItem.shortId);
            LandscapeViewItem nearItem = new NearItem(landscapeId);
            nearItem.previewUrl = landscapeItem.name;
            String shortId = landscapeItem.shortId;
            // A null shortId throws IllegalStateException and aborts the whole list, not just this
            // item.
            if (shortId != null) {
                nearItem.key = shortId;
                nearItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId);
                LandscapeInfo landscapeInfo = landscapeInfoCollection.get(landscapeId);
                boolean hasNightView = false;
                String[] views = landscapeItem.views;
                if (views != null) {
                    // binarySearch needs the views array sorted; an unsorted array can miss the
                    // night view. Only a non-negative index counts as found.
                    hasNightView = Arrays.binarySearch(views, LandscapeViewInfo.ID_NIGHT) >= 0;
                }
                // newLabel is set only for landscapes that list a night view. Every nearby item is
                // marked unlocked.
                nearItem.newLabel = hasNightView;
                nearItem.unlocked = true;
                if (landscapeInfo != null) {
                    landscapeInfo.hasManifest();
                }
                arrayList.add(nearItem);
            } else {
                throw new IllegalStateException("Required value was null.");
            }
        }
        return arrayList;
    }

    /**
     * Must be called before decorate, which reads this location's server info.
     */
    public final void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
