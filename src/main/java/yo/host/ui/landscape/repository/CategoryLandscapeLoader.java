/*
 * Loads the landscapes of one category, "author" or "recent", from the folder granted through the
 * landscape controller. Each readable document becomes a view item keyed by its URI, with flags
 * taken from the category. The items are returned newest first by last-modified time. The infos
 * read along the way are then added to LandscapeInfoCollection, directly on the main thread or
 * posted to the shared handler.
 */
package yo.host.ui.landscape.repository;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.SystemContext;
import app.landscape.LandscapeInfoLoader;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import yo.host.YoHost;
import yo.host.ui.landscape.LandscapeEditor;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.valdero.core.PhotoLandscapeHelper;
import yo.valdero.core.image.InputStreamHelper;

public final class CategoryLandscapeLoader {
    /**
     * True only for "author"; it sets adFree on loaded items.
     */
    private boolean isAuthor;
    /**
     * True only for "author"; it sets pinned on loaded items.
     */
    private boolean isOwnedByUser;
    /**
     * Source type value resolved to a controller subdirectory: MY for "author", IMPORTED for
     * "recent".
     */
    private String myCategoryDir;
    private final String myCategory;
    private final Context context;

    public CategoryLandscapeLoader(String category) {
        myCategory = category;
        context = SystemContext.getInstance().getContext();
        initCategory();
    }

    /**
     * Any category other than "author" or "recent" makes the constructor throw an Error.
     */
    private void initCategory() {
        if ("author".equals(myCategory)) {
            isAuthor = true;
            myCategoryDir = LandscapeEditor.LandscapeSourceType.MY.value;
            isOwnedByUser = true;
        } else {
            if (!"recent".equals(myCategory)) {
                throw new Error("NOT supported " + myCategory);
            }
            myCategoryDir = LandscapeEditor.LandscapeSourceType.IMPORTED.value;
        }
    }

    public List<LandscapeViewItem> loadLandscapes() {
        List<LandscapeViewItem> list = new ArrayList<>();
        LandscapeEditor landscapeController = YoHost.getInstance().getModel().getLandscapeController();
        // With no available controller the result is an empty list and nothing is registered.
        if (landscapeController.isAvailable()) {
            LandscapeEditor.LandscapeDirectory directory = LandscapeEditor.directory;
            DocumentFile glDirectory = landscapeController.getDirectory(directory.getPath(myCategoryDir));
            // A missing category directory also yields an empty list.
            if (glDirectory == null) {
                return list;
            }
            DocumentFile[] listFiles = glDirectory.listFiles();
            LandscapeInfoLoader infoLoader = new LandscapeInfoLoader();
            InputStreamHelper inputStreamHelper = new InputStreamHelper(context);
            PhotoLandscapeHelper photoLandscapeHelper = new PhotoLandscapeHelper(context);
            List<LandscapeInfo> arrayList = new ArrayList<>();
            ArrayList<TimestampedItem> loadedItems = new ArrayList<>();
            for (DocumentFile documentFile : listFiles) {
                LandscapeInfo infoFromUri = infoLoader.loadFromUri(inputStreamHelper, documentFile.getUri());
                // Documents whose info cannot be loaded are skipped entirely.
                if (infoFromUri != null) {
                    arrayList.add(infoFromUri);
                    Uri uri = documentFile.getUri();
                    LandscapeViewItem landscapeViewItem = new LandscapeViewItem(myCategory, uri.toString());
                    landscapeViewItem.setInfo(infoFromUri);
                    // The thumbnail is a local file derived from the info, while the item id is
                    // the document URI.
                    File thumbnailFile = photoLandscapeHelper.getThumbnailFile(infoFromUri);
                    landscapeViewItem.thumbnailUrl = "file://" + thumbnailFile.getAbsolutePath();
                    String name = documentFile.getName();
                    // Strips a trailing ".yla" from the display value, so "Beach.yla" becomes
                    // "Beach". The check is case-sensitive, so "Beach.YLA" stays as is.
                    if (name != null && StringsKt.endsWith(name, ".yla", false)) {
                        name = name.substring(0, name.length() - 4);
                    }
                    landscapeViewItem.previewUrl = name;
                    landscapeViewItem.pinned = isOwnedByUser;
                    landscapeViewItem.adFree = isAuthor;
                    landscapeViewItem.watched = true;
                    loadedItems.add(new TimestampedItem(landscapeViewItem, documentFile.lastModified()));
                }
            }
            // newest items first
            CollectionsKt.sortWith(loadedItems, TimestampComparator.INSTANCE);
            int itemsCount = loadedItems.size();
            for (int i = 0; i < itemsCount; i++) {
                list.add(loadedItems.get(i).getItem());
            }
            // Registration covers every loaded info, independent of the sort order.
            registerLandscapes(arrayList);
        }
        return list;
    }

    private void registerLandscapes(List<LandscapeInfo> landscapeInfos) {
        Runnable runnable = new CollectionUpdateRunnable(landscapeInfos);
        // Runs at once on the main thread, otherwise posts to the shared handler.
        if (SystemContext.getInstance().isMainThread()) {
            runnable.run();
        } else {
            SystemContext.getInstance().getHandler().post(runnable);
        }
    }

    /**
     * Pairs an item with its document's last-modified time so the list can be sorted.
     */
    final class TimestampedItem {
        private LandscapeViewItem item;
        private long timestamp;

        public TimestampedItem(LandscapeViewItem item, long timestamp) {
            this.item = item;
            this.timestamp = timestamp;
        }

        public LandscapeViewItem getItem() {
            return item;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
