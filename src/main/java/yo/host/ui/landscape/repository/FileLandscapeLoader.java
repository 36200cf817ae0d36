/*
 * Loads landscape infos from a file, registers them in the shared LandscapeInfoCollection and
 * turns them into view items for one category. load runs three steps in order.
 * LocalLandscapeLoader reads the infos, syncCollection merges them on the main thread, and toItems
 * builds a LandscapeViewItem for each through the shared ItemFactory. Called off the main thread,
 * the merge is only posted, so load can return its items before the collection holds them.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.SystemContext;
import app.landscape.LocalLandscapeLoader;

import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.valdero.core.PhotoLandscapeHelper;

public final class FileLandscapeLoader {
    public static final ItemFactory factory = new ItemFactory();
    private final String category;
    private final Context context;
    private final PhotoLandscapeHelper photoHelper;

    public FileLandscapeLoader(String myCategory) {
        this.category = myCategory;
        this.context = SystemContext.getInstance().getContext();
        this.photoHelper = new PhotoLandscapeHelper(this.context);
    }

    /**
     * Keeps the input order, one item per info. An info without an id makes createItem throw and
     * aborts the whole list.
     */
    private final List<LandscapeViewItem> toItems(List<LandscapeInfo> list) {
        List<LandscapeViewItem> items = new ArrayList<>(list.size() + 1);
        int i = 0;
        int size = list.size();
        while (i < size) {
            LandscapeInfo info = list.get(i);
            ItemFactory itemFactory = factory;
            String itemCategory = this.category;
            items.add(itemFactory.createItem(itemCategory, info, this.photoHelper));
            i++;
        }
        return items;
    }

    private final void syncCollection(List<LandscapeInfo> list) {
        // Merges the loaded infos into the shared collection, on the main thread
        Runnable runnable = () -> {
            LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
            int size = list.size();
            for (int i = 0; i < size; i++) {
                LandscapeInfo info = list.get(i);
                String id = info.getId();
                // A missing id stops the merge with IllegalStateException, leaving earlier infos
                // merged and later ones not.
                if (id == null) {
                    throw new IllegalStateException("Required value was null.");
                }
                // An info already in the collection wins over the loaded one, and the loaded
                // manifest only fills it in when it has none. A new id is stored with the loaded
                // info itself.
                LandscapeInfo existingInfo = collection.get(id);
                if (existingInfo == null) {
                    existingInfo = info;
                }
                if (!existingInfo.hasManifest()) {
                    existingInfo.setManifest(info.getManifest());
                }
                if (!collection.has(id)) {
                    collection.put(existingInfo);
                }
            }
        };
        // On the main thread the merge runs at once. Otherwise it is posted to the SystemContext
        // handler and runs later.
        if (SystemContext.getInstance().isMainThread()) {
            runnable.run();
            return;
        }
        SystemContext.getInstance().getHandler().post(runnable);
    }

    public final List<LandscapeViewItem> load(File file) {
        List<LandscapeInfo> landscapeInfos = new LocalLandscapeLoader().loadItems(file);
        syncCollection(landscapeInfos);
        return toItems(landscapeInfos);
    }

    public static final class ItemFactory {
        private ItemFactory() {
        }

        public final LandscapeViewItem createItem(String category, LandscapeInfo landscapeInfo, PhotoLandscapeHelper photoLandscapeHelper) {
            String id = landscapeInfo.getId();
            if (id != null) {
                LandscapeViewItem item = new LandscapeViewItem(category, id);
                item.setInfo(landscapeInfo);
                File thumbFile = photoLandscapeHelper.getThumbnailFile(landscapeInfo);
                item.thumbnailUrl = "file://" + thumbFile.getAbsolutePath();
                item.previewUrl = landscapeInfo.getManifest().getName();
                return item;
            }
            throw new IllegalStateException("Required value was null.");
        }
    }
}
