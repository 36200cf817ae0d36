/*
 * Supplies the "Recent" category of imported landscapes. decorate adds a locked, empty category.
 * loadLandscapes gathers file landscapes from helper directory 4 and then controller landscapes.
 * It marks each item watched and keeps the list for getLandscapes.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import app.core.SystemContext;
import kotlin.collections.CollectionsKt;
import rs.lib.mp.locale.LocaleManager;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.host.ui.landscape.repository.decorator.CategoryViewItemListDecorator;
import yo.valdero.core.PhotoLandscapeHelper;

public final class ImportedLandscapeRepository implements CategoryViewItemListDecorator {
    private List<LandscapeViewItem> landscapes;
    private final Context context;
    private final CategoryLandscapeLoader categoryLoader;
    private final FileLandscapeLoader fileLoader;
    private final PhotoLandscapeHelper fileHelper;

    public ImportedLandscapeRepository() {
        context = SystemContext.getInstance().getContext();
        categoryLoader = new CategoryLandscapeLoader("recent");
        fileLoader = new FileLandscapeLoader("recent");
        fileHelper = new PhotoLandscapeHelper(context);
    }

    /**
     * Always adds the same locked category with an empty item list, whatever is on storage.
     */
    @Override
    public List<CategoryViewItem> decorate(List<CategoryViewItem> list) {
        CategoryViewItem item = new CategoryViewItem("recent", LocaleManager.getString("Recent"));
        item.setItems(CollectionsKt.emptyList());
        item.setLocked(true);
        list.add(item);
        return list;
    }

    public List<LandscapeViewItem> loadLandscapes() {
        long started = System.currentTimeMillis();
        File file = new File(fileHelper.getDirectory(4));
        List<LandscapeViewItem> itemsViewList = new ArrayList<>();
        itemsViewList.addAll(fileLoader.load(file));
        // There is no scoped-storage check here; the category loader returns nothing when the
        // controller is unavailable. File items come before controller items.
        itemsViewList.addAll(categoryLoader.loadLandscapes());
        for (LandscapeViewItem item : itemsViewList) {
            item.watched = true;
        }
        landscapes = itemsViewList;
        long elapsed = System.currentTimeMillis() - started;
        DebugLog.logDebug("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with " + itemsViewList.size() + " items in " + elapsed + " ms");
        return itemsViewList;
    }

    /**
     * Returns null until loadLandscapes has run once.
     */
    public List<LandscapeViewItem> getLandscapes() {
        return landscapes;
    }
}
