/*
 * Builds the "My landscapes" category for the landscape organizer and loads the user's own
 * landscapes into it. decorate picks one of three category variants. The choice depends on storage
 * permission and on whether the selected landscape is an author landscape with a manifest.
 * loadLandscapes first migrates legacy files, then gathers controller and file landscapes into the
 * landscapes list, and updateCategoryItem later fills the category from that list. The organizer
 * params must be set beforehand, since decorate and updateCategoryItem read the selected id
 * unconditionally. The id index is swapped through a handler post, so getLandscape sees newly
 * loaded items only after that post has run.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.DebugLog;
import app.core.SystemContext;
import app.util.DeviceUtils;
import app.util.SystemServices;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import rs.lib.mp.locale.LocaleManager;
import rs.lib.util.CoreUtils;
import yo.host.YoHost;
import yo.host.migration2.HostConfig;
import yo.host.migration2.OptionsMigrator;
import yo.host.ui.landscape.LandscapeEditor;
import yo.host.ui.landscape.LandscapeOrganizerParams;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.ItemFactory;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.host.ui.landscape.repository.decorator.CategoryViewItemListDecorator;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.PhotoLandscapeHelper;

/**
 * Repository for user created landscapes.
 * User = author for the app.
 */
public final class AuthorLandscapeRepository implements CategoryViewItemListDecorator {

    /**
     * Supplies the selected landscape id and default mode; it stays null until setOrganizerParams
     * is called.
     */
    private LandscapeOrganizerParams myOrganizerParams;
    private final Context context;
    private final CategoryLandscapeLoader categoryLoader;
    private final FileLandscapeLoader fileLoader;
    private final PhotoLandscapeHelper fileHelper;
    /**
     * Id index used by getLandscape; it is replaced only through the handler post at the end of
     * loadLandscapes.
     */
    private Map<String, LandscapeViewItem> landscapesById;
    private final Handler handler;
    /**
     * Latest result of loadLandscapes, an empty list until the first load; updateCategoryItem
     * hands this list to the category.
     */
    private List<LandscapeViewItem> landscapes;

    public AuthorLandscapeRepository() {
        context = SystemContext.getInstance().getContext();
        categoryLoader = new CategoryLandscapeLoader("author");
        fileLoader = new FileLandscapeLoader("author");
        fileHelper = new PhotoLandscapeHelper(context);
        landscapesById = new HashMap<>();
        handler = SystemContext.getInstance().getHandler();
        landscapes = CollectionsKt.emptyList();
    }

    /**
     * decorate calls this only after isLandscapeReady returned true, which already checked that
     * the selected id is non-null and registered in LandscapeInfoCollection, so the throws below
     * fire only if that order changes.
     */
    private CategoryViewItem buildAuthorCategory() {
        CategoryViewItem item = new CategoryViewItem("author", LocaleManager.getString("My landscapes"));
        item.hasNewItems = false;
        item.expanded = false;
        item.sortable = true;
        item.visibleOnly = false;
        item.setItems(new ArrayList<>());
        String landscapeId = myOrganizerParams.getSelectedLandscapeId();
        if (landscapeId == null) {
            throw new IllegalStateException("Required value was null.");
        }
        LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
        if (info == null) {
            throw new IllegalStateException("Required value was null.");
        }

        PhotoLandscapeHelper fileHelper = new PhotoLandscapeHelper(context);
        // The selected landscape comes first, built by the file loader's factory with a fresh
        // helper.
        item.getItems().add(FileLandscapeLoader.factory.createItem("author", info, fileHelper));
        // Two more ItemFactory items follow, with ids "0" and "1", giving three items in all.
        for (int i = 0; i <= 1; i++) {
            item.getItems().add(ItemFactory.createItem("author", Integer.toString(i)));
        }
        return item;
    }

    /**
     * Returns true only for a non-null id that is an author landscape and whose info is registered
     * and has a manifest; every other case gives false.
     */
    private boolean isLandscapeReady(String landscapeId) {
        boolean isReady = false;
        if (landscapeId != null) {
            if (!isAuthorLandscape(landscapeId)) {
                return false;
            }

            LandscapeInfo landscapeInfo = LandscapeInfoCollection.geti().get(landscapeId);
            if (landscapeInfo != null) {
                isReady = landscapeInfo.hasManifest();
            }
        }
        return isReady;
    }

    /**
     * Locked category with no items set, used when storage access exists but the selected
     * landscape is not a ready author landscape; updateCategoryItem unlocks it later.
     */
    private CategoryViewItem createPlaceholderCategory() {
        CategoryViewItem item = new CategoryViewItem("author", LocaleManager.getString("My landscapes"));
        item.setLocked(true);
        return item;
    }

    @Override
    public List<CategoryViewItem> decorate(List<CategoryViewItem> list) {
        // With scoped storage, an available landscape controller (the granted folder) also counts
        // as permission.
        boolean hasPermission = DeviceUtils.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Example: without the write permission but with scoped storage and an available
        // controller, hasPermission becomes true and the ready/placeholder branch is taken.
        if (DebugLog.isScopedStorage) {
            HostConfig model = YoHost.getInstance().getModel();
            hasPermission |= model.getLandscapeController().isAvailable();
        }
        CategoryViewItem item;
        if (hasPermission) {
            if (isLandscapeReady(myOrganizerParams.getSelectedLandscapeId())) {
                item = buildAuthorCategory();
            } else {
                item = createPlaceholderCategory();
            }
        } else {
            item = createNoPermissionCategory();
        }
        CoreUtils.assertNotNull(item, "Category view item not initialized");
        list.add(item);
        return list;
    }

    /**
     * Used when storage access is missing: it is expanded and flagged as new, but not sortable or
     * searchable, and no item list is set here.
     */
    private CategoryViewItem createNoPermissionCategory() {
        CategoryViewItem item = new CategoryViewItem("author", LocaleManager.getString("My landscapes"));
        item.hasNewItems = true;
        item.expanded = true;
        item.sortable = false;
        item.visibleOnly = false;
        item.searchable = false;
        return item;
    }

    private boolean isAuthorLandscape(String landscapeId) {
        HostConfig model = YoHost.getInstance().getModel();
        LandscapeEditor landscapeController = model.getLandscapeController();
        if (landscapeController.isAvailable()) {
            return landscapeController.isOfSourceType(landscapeId, LandscapeEditor.LandscapeSourceType.MY);
        }
        String path = new PhotoLandscapeHelper(context).getDirectory(1);
        return StringsKt.startsWith(landscapeId, "file://" + path, false);
    }

    /**
     * Fills a category, often the placeholder from decorate, with the loaded landscapes and
     * settles its flags. Outside default mode, sortable ends true only when the selected landscape
     * is in the list, and hasNewItems ends as its opposite. Example: a found selection gives
     * sortable true and hasNewItems false, and marks that item selected.
     */
    public void updateCategoryItem(CategoryViewItem categoryViewItem) {
        // might be set by the placeholder category
        categoryViewItem.setLocked(false);
        categoryViewItem.setItems(landscapes);
        categoryViewItem.searchable = !landscapes.isEmpty();
        categoryViewItem.expanded = true;
        categoryViewItem.hasNewItems = true;
        categoryViewItem.sortable = false;
        if (myOrganizerParams.defaultMode) {
            categoryViewItem.hasNewItems = false;
            categoryViewItem.searchable = false;
            categoryViewItem.expanded = false;
        }
        // Without scoped storage, holding the read permission collapses the category.
        if (!DebugLog.isScopedStorage && SystemServices.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
            categoryViewItem.expanded = false;
        }
        if (myOrganizerParams.getSelectedLandscapeId() != null) {
            LandscapeViewItem landscape = null;
            for (LandscapeViewItem item : landscapes) {
                if (TextUtils.equals(item.landscapeId, myOrganizerParams.getSelectedLandscapeId())) {
                    landscape = item;
                    break;
                }
            }
            if (landscape != null) {
                landscape.selected = true;
                categoryViewItem.sortable = true;
            }
        }
        // This overrides every hasNewItems value set above.
        categoryViewItem.hasNewItems = !categoryViewItem.sortable;
        if (myOrganizerParams.defaultMode) {
            // must not show "New", "sort" and "search" in default mode
            categoryViewItem.hasNewItems = false;
            categoryViewItem.sortable = false;
            categoryViewItem.searchable = false;
            categoryViewItem.expanded = false;
        }
    }

    /**
     * The returned list is also stored in landscapes and indexed by id for getLandscape.
     */
    public List<LandscapeViewItem> loadLandscapes() {
        long started = System.currentTimeMillis();

        LandscapeMigrationHelper migration = new LandscapeMigrationHelper();
        // The migration result is only logged. Reference updates are posted to the handler only
        // when at least one file actually moved.
        if (migration.hasLegacyFiles()) {
            DebugLog.logDebug("AuthorLandscapeRepository", "loadInfoAndViewItems: performing migration");
            DebugLog.logDebug("AuthorLandscapeRepository", "loadInfoAndViewItems: finished ok=" + migration.migrate(context));

            // after migration update the landscape references to the moved files
            OptionsMigrator startup = YoHost.getInstance().getModel().getStartup();
            Map<String, String> migratedPaths = migration.getMigratedPaths();
            if (!migratedPaths.isEmpty()) {
                handler.post(new MigrationPostRunnable(startup, migratedPaths));
            }
        }

        List<LandscapeViewItem> itemsViewList = new ArrayList<>();

        // Category (controller) landscapes are loaded only with scoped storage. File
        // landscapes are always loaded after them.
        if (DebugLog.isScopedStorage) {
            itemsViewList.addAll(categoryLoader.loadLandscapes());
        }

        // File landscapes come from the author directory, helper directory 1, after any controller
        // landscapes.
        File file = new File(fileHelper.getDirectory(1));
        itemsViewList.addAll(fileLoader.load(file));

        // When two items share an id the later one wins the index, so a file landscape replaces a
        // controller landscape with the same id.
        Map<String, LandscapeViewItem> byId = new HashMap<>();
        // Every loaded author landscape is marked ad-free, watched and pinned. It is also marked
        // selected when its id matches the organizer's selected id.
        for (LandscapeViewItem item : itemsViewList) {
            item.adFree = true;
            item.watched = true;
            item.pinned = true;
            String landscapeId = item.landscapeId;
            item.selected = TextUtils.equals(landscapeId, myOrganizerParams.getSelectedLandscapeId());
            byId.put(item.landscapeId, item);
        }
        // Assigned on the calling thread, unlike the index below.
        landscapes = itemsViewList;

        // the index is replaced on the handler's thread
        handler.post(() -> landscapesById = byId);
        long elapsed = System.currentTimeMillis() - started;
        DebugLog.logDebug("AuthorLandscapeRepository", "loadInfoAndViewItems: finished with " + itemsViewList.size() + " items in " + elapsed + " ms");
        return itemsViewList;
    }

    /**
     * Returns null for unknown ids. Right after a load it may still read the previous index until
     * the posted swap has run.
     */
    public LandscapeViewItem getLandscape(String landscapeId) {
        CoreUtils.clearPending();
        return landscapesById.get(landscapeId);
    }

    public void setOrganizerParams(LandscapeOrganizerParams params) {
        myOrganizerParams = params;
    }
}
