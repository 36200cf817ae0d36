/*
 * Builds, from the cached showcase, the list of landscapes the user has not been notified about.
 * It publishes that list and the user's selection through SingleEventLiveData. Groups that are
 * themselves new each become one category. New landscapes from other groups are pooled into a
 * leading category with id "newww". What was listed is recorded in a PendingUpdate. The notified
 * flags are written only when flushPending runs from onResume or onStop, not while composing.
 */
package yo.activity.guide;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import app.core.DebugLog;
import app.core.util.CollectionUtil;
import app.core.util.Callback;

import rs.lib.mp.file.RunnableTask;
import rs.lib.mp.locale.LocaleManager;

import yo.host.ui.landscape.actionmode.SingleEventLiveData;
import yo.host.ui.landscape.holder.CategoryViewItem;
import yo.host.ui.landscape.holder.LandscapeViewItem;
import yo.host.ui.landscape.repository.ShowcaseViewItemRepository;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.landscape.LandscapeShowcaseRepository;
import yo.lib.model.landscape.LocalGroupInfo;
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeInfo;
import yo.lib.model.landscape.cache.GroupEntity;
import yo.lib.model.landscape.cache.Showcase;
import yo.lib.model.repository.YoRepository;
import yo.lib.model.server.LandscapeServer;

public class NewLandscapeViewModel extends ViewModel {

    /**
     * Landscapes and groups from the last non-empty compose that are waiting to be marked
     * notified; null once flushed.
     */
    private PendingUpdate pendingUpdate;
    private MutableLiveData<LandscapeViewItem> selectedLandscape = new SingleEventLiveData<>();
    private MutableLiveData<List<CategoryViewItem>> categories = new SingleEventLiveData<>();

    private static class PendingUpdate {
        public List<LandscapeViewItem> landscapes = new ArrayList<>();
        public List<GroupEntity> groups = new ArrayList<>();

        public boolean isEmpty() {
            return landscapes.isEmpty() && groups.isEmpty();
        }
    }

    /**
     * Sets the notified flag on each landscape's LandscapeInfo, looked up by landscapeId, and
     * applies each one separately.
     */
    private void markNotified(List<LandscapeViewItem> landscapes) {
        if (landscapes.isEmpty()) return;
        long startTime = System.currentTimeMillis();
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        for (int i = 0; i < landscapes.size(); i++) {
            LandscapeViewItem item = landscapes.get(i);
            LandscapeInfo info = collection.get(item.landscapeId);
            info.setNotified(true);
            info.apply();
        }
        long elapsedTime = System.currentTimeMillis() - startTime;
        DebugLog.logDebugFormat("NewLandscapeViewModel", "updateLandscapeInfos: items %d in %d ms", landscapes.size(), elapsedTime);
    }

    /**
     * Applies and then drops the pending update. A later onResume or onStop does nothing until
     * another compose records new items.
     */
    private void flushPending() {
        if (pendingUpdate != null) {
            markNotified(pendingUpdate.landscapes);
            markGroupsNotified(pendingUpdate.groups);
            pendingUpdate = null;
        }
    }

    public List<CategoryViewItem> composeCategories() {
        long startTime = System.currentTimeMillis();
        List<CategoryViewItem> result = new ArrayList<>();
        String categoryId = "newww";
        CategoryViewItem newLandscapesCategory = new CategoryViewItem(categoryId, LocaleManager.getString("Landscapes"));
        newLandscapesCategory.setItems(new ArrayList<>());
        Showcase showcase = YoRepository.geti().getShowcaseRepository().retrieveShowcase();

        // This local update shadows the field. It becomes the field only if it ends non-empty, and
        // then it replaces any update not yet flushed.
        PendingUpdate pendingUpdate = new PendingUpdate();

        DebugLog.logDebugFormat("NewLandscapeViewModel", "composeItemList: processing %d groups", showcase.groups.size());
        int i;
        for (i = 0; i < showcase.groups.size(); i++) {
            GroupEntity group = showcase.groups.get(i);
            LocalGroupInfo localGroupInfo = group.localInfo;
            String groupId = Long.toString(group.groupId);
            // A group becomes its own category only if it is new, not yet notified and has
            // landscapes; then all its landscapes are listed, whatever their own flags. Example:
            // group 42 is new with 3 landscapes, and group 7 is not new with 2 of its 5 landscapes
            // new. The result is [newww (2), 42 (3)].
            if (localGroupInfo.isNew && !localGroupInfo.isNotified && !group.serverInfo.landscapes.isEmpty()) {
                // create new category
                CategoryViewItem category = new CategoryViewItem(groupId, LocaleManager.getString(group.serverInfo.name));
                category.setItems(toLandscapeItems(groupId, group.serverInfo.landscapes));
                result.add(category);

                pendingUpdate.groups.add(group);
            }
            else {
                List<LandscapeViewItem> candidates = new ArrayList<>();
                forEachNewLandscape(group, (landscapeViewItem) -> {
                    // Skips a landscape already collected from an earlier group, using
                    // LandscapeViewItem equality, so it appears once in the pooled category.
                    if (pendingUpdate.landscapes.contains(landscapeViewItem)) {
                        return;
                    }
                    candidates.add(landscapeViewItem);
                    pendingUpdate.landscapes.add(landscapeViewItem);
                });
                if (!candidates.isEmpty()) {
                    newLandscapesCategory.getItems().addAll(candidates);
                }
            }
        }

        if (!newLandscapesCategory.getItems().isEmpty()) {
            // The pooled category is inserted at the front and only when it has items, so every
            // category in the result holds at least one landscape.
            result.add(0, newLandscapesCategory);
        }

        long elapsedTime = System.currentTimeMillis() - startTime;
        DebugLog.logDebugFormat("NewLandscapeViewModel", "composeItemList: finished in %d ms, landscapes=%d, categories %d", elapsedTime, newLandscapesCategory.getItems().size(), result.size());

        if (!pendingUpdate.isEmpty()) {
            this.pendingUpdate = pendingUpdate;
        }

        return result;
    }

    public String getFirstLandscapeId() {
        List<CategoryViewItem> list = categories.getValue();
        if (list == null || list.size() == 0) return null;
        CategoryViewItem first = list.get(0);
        // True when the first category is a group category, or is the pooled one standing alone;
        // otherwise the second category's first item is used. Example: [newww, 42] gives the first
        // landscape of 42. Every category holds at least one item, so get(0) succeeds.
        boolean hasNewCategory = first.getId().equals("newww") && list.size() == 1 || !first.getId().equals("newww");
        return  hasNewCategory ? first.getItems().get(0).landscapeId : list.get(1).getItems().get(0).landscapeId;
    }

    public LiveData<List<CategoryViewItem>> getCategories() {
        return categories;
    }

    public LiveData<LandscapeViewItem> getSelectedLandscape() {
        return selectedLandscape;
    }

    /**
     * With a cached showcase, the result is set synchronously on the calling thread. Otherwise the
     * showcase is fetched on a background task and the result is posted, so it reaches observers
     * later on the main thread.
     */
    public void loadCategories() {
        boolean hasShowcase = YoRepository.geti().getShowcaseRepository().getShowcase() != null;
        if (hasShowcase) {
            categories.setValue(composeCategories());
        }
        else {
            RunnableTask.execute(() -> {
                YoRepository.geti().getShowcaseRepository().retrieveShowcase();
                categories.postValue(composeCategories());
            });
        }
    }

    public void onResume() {
        flushPending();
    }

    public void onStop() {
        flushPending();
    }

    /**
     * Resolves each server landscape id to its photo landscape URL and skips ids absent from the
     * local collection. Only landscapes that are new and not notified are passed on. Each emitted
     * item is created with the "newww" id.
     */
    private void forEachNewLandscape(GroupEntity group, Callback<LandscapeViewItem> consumer) {
        LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
        for (int i=0;i<group.serverInfo.landscapes.size();i++) {
            ShowcaseLandscapeInfo info = group.serverInfo.landscapes.get(i);
            String photoLandscapeUrl = "newww";
            LandscapeInfo landscapeInfo = collection.get(LandscapeServer.resolvePhotoLandscapeUrl(Integer.toString(info.id)));
            if (landscapeInfo == null) {
                continue;
            }
            if (landscapeInfo.isNew() && !landscapeInfo.isNotified()) {
                consumer.call(ShowcaseViewItemRepository.Companion.createLandscapeItem(photoLandscapeUrl, info));
            }
        }
    }

    /**
     * Marks only groups whose id is still in the cached showcase. It then saves the whole showcase
     * asynchronously, even when none matched.
     */
    private void markGroupsNotified(List<GroupEntity> groups) {
        if (groups.isEmpty()) return;
        long startTime = System.currentTimeMillis();
        LandscapeShowcaseRepository showcaseRepository = YoRepository.geti().getShowcaseRepository();
        Showcase showcase = showcaseRepository.getShowcase();
        for (int i = 0; i < groups.size(); i++) {
            GroupEntity group = groups.get(i);
            int index = CollectionUtil.findIndex(showcase.groups, new CollectionUtil.Condition<GroupEntity>() {

                @Override
                protected boolean condition() {
                    return ((GroupEntity)item).id == group.id;
                }
            });
            if (index == -1) continue;
            group.localInfo.isNotified = true;
        }


        long elapsedTime = System.currentTimeMillis() - startTime;
        DebugLog.logDebugFormat("NewLandscapeViewModel", "updateGroups: items %d in %d ms", groups.size(), elapsedTime);
        showcaseRepository.saveAsync(showcase);
    }

    /**
     * Converts every server landscape of a group, with the group id as category id, without
     * checking the local new or notified flags.
     */
    private static List<LandscapeViewItem> toLandscapeItems(String categoryId, List<ShowcaseLandscapeInfo> landscapes) {
        List<LandscapeViewItem> result = new ArrayList<>();
        for (int i = 0; i < landscapes.size(); i++) {
            ShowcaseLandscapeInfo info = landscapes.get(i);
            LandscapeViewItem landscapeViewItem = ShowcaseViewItemRepository.Companion.createLandscapeItem(categoryId, info);
            result.add(landscapeViewItem);
        }
        return result;
    }

    /**
     * setValue must be called on the main thread; the fragment calls this from a click listener.
     */
    public void selectLandscape(LandscapeViewItem landscapeViewItem) {
        selectedLandscape.setValue(landscapeViewItem);
    }
}
