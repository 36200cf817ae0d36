/*
 * Builds showcase categories and their landscape items and publishes them to observers as loading,
 * success or error resources. loadMore picks one of three paths: wait for the repository's running
 * update, load the showcase from the database, or rebuild from the showcase already in memory.
 * Each path runs in a TaskGroup held in currentTask. prepareResults, run inside a task from
 * createUpdateTask, rebuilds items and totalGroupCount, and that task's finish publishes the
 * result. decorate appends the published items and banners to a caller's list, or starts the first
 * load when nothing has been published yet.
 */
package yo.host.ui.landscape.repository

import androidx.lifecycle.LiveData

import app.core.DebugLog
import app.core.DisplayInfo
import app.tasks.ThreadTask

import java.util.ArrayList
import java.util.Arrays
import java.util.Comparator
import java.util.concurrent.TimeUnit

import rs.lib.core.Debug2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.event.toListener
import rs.lib.mp.file.RunnableTask
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.util.CoreUtils
import yo.host.YoHost
import yo.host.migration2.HostConfig
import yo.host.migration2.StoreSettings
import yo.host.options.LocationIdStore
import yo.host.ui.landscape.actionmode.SingleEventLiveData
import yo.host.ui.landscape.holder.CategoryViewItem
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.host.ui.landscape.repository.decorator.CategoryViewItemListDecorator
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.gl.stage.landscape.LandscapeViewInfo
import yo.lib.model.landscape.LandscapeShowcaseRepository
import yo.lib.model.landscape.api.showcase.model.ShowcaseLandscapeInfo
import yo.lib.model.landscape.cache.GroupEntity
import yo.lib.model.landscape.cache.Showcase
import yo.lib.model.repository.YoRepository
import yo.lib.model.server.LandscapeServer

class ShowcaseViewItemRepository : CategoryViewItemListDecorator {
    /**
     * A null value means no load was ever requested. decorate and hasMoreItems both treat that as
     * needing a load.
     */
    private val itemsLiveData = SingleEventLiveData<Resource<List<CategoryViewItem>>>()
    /**
     * Full list of items loaded.
     */
    private var items: MutableList<CategoryViewItem> = ArrayList()

    /**
     * While this is non-null, loadMore fails its check. handleUpdateTaskFinished appends its
     * rebuild task to this group.
     */
    private var currentTask: TaskGroup? = null
    /**
     * Taken from the showcase entity and compared with items.size in hasMoreItems. It is reset to
     * 0 whenever a new showcase arrives.
     */
    private var totalGroupCount = 0

    /**
     * Attached to repository update tasks. It passes the task's Showcase result on, which may be
     * null.
     */
    private val updateListener: Listener<Event> = toListener { e ->
        val task = (e as TaskEvent).task
        val showcase = (task as RunnableTask<Showcase>).result
        handleUpdateTaskFinished(showcase)
    }

    /**
     * Groups showing the new badge come first, and ties fall back to itemCount, which
     * prepareResults sets to the group's original index. For example, badges false, true, false at
     * indices 0, 1, 2 give the order 1, 0, 2.
     */
    object DisplayOrderComparator: Comparator<CategoryViewItem> {
        override fun compare(o1: CategoryViewItem, o2: CategoryViewItem) = when {
            o1.showNewBadge  && !o2.showNewBadge -> -1
            !o1.showNewBadge && o2.showNewBadge -> 1
            else -> o1.itemCount - o2.itemCount
        }
    }

    /**
     * Example: with 5 items and totalGroupCount 8 this returns true. It also returns true before
     * the first load and after an error.
     */
    fun hasMoreItems(): Boolean {
        val resource = itemsLiveData.value
        return resource == null || resource.isError() || items.size < totalGroupCount
    }

    /**
     * doRun rebuilds items from the repository's current showcase. doFinish then publishes success
     * with that list.
     */
    private fun createUpdateTask(): Task {
        return object : RunnableTask<Any>() {
            override fun doFinish(e: TaskEvent) {
                itemsLiveData.setValue(Resource.Companion.success(items))
            }
            override fun doRun() {
                prepareResults()
            }
        }
    }

    /**
     * A non-null result clears the old items so the rebuild starts fresh. If neither the result
     * nor the repository holds a showcase, an error is published and currentTask is released.
     */
    private fun handleUpdateTaskFinished(showcase: Showcase?) {
        val currentShowcase = YoRepository.geti().getShowcaseRepository().showcase
        val isOk = showcase != null || currentShowcase != null
        DebugLog.logDebug(TAG, "handleUpdateTaskFinished: ok=$isOk")
        if (showcase != null) {
            items.clear()
            totalGroupCount = 0
        }
        if (!isOk) {
            currentTask = null
            itemsLiveData.setValue(Resource.Companion.error("No showcase"))
            return
        }
        val task = createUpdateTask()
        task.onFinishSignal.add(toListener {
            currentTask = null
        })
        // The `?.` means the rebuild is only queued while a load group is still held. Its finish
        // listener releases currentTask.
        currentTask?.add(task, false, "successive")
    }

    /**
     * Waits for a running update task, or loads the showcase from the database, or prepares the items
     * from the cached showcase and then requests an update.
     */
    fun loadMore() {
        DebugLog.logDebug(TAG, "loadMore:")
        CoreUtils.clearPending()

        val loadState = itemsLiveData.value
        // In debug builds a call while loading throws. The check on currentTask below applies in
        // every build.
        if (Debug2.isDebug && loadState != null && loadState.isLoading()) throw IllegalStateException("Already loading")

        check (currentTask == null) { "Task already running" }
        // Loading is published before any task starts, so observers and the debug check see it at
        // once.
        itemsLiveData.setValue(Resource.Companion.loading())
        var task: Task? = null
        val totalTask = TaskGroup()
        val showcaseRepository = checkNotNull(YoRepository.geti().getShowcaseRepository())
        val updateTask = showcaseRepository.updateTask
        // If a repository update is already running, its result reaches handleUpdateTaskFinished
        // through updateListener instead of starting a second update.
        if (updateTask != null && updateTask.isRunning) {
            DebugLog.logDebug(TAG, "loadMore: waiting for update task to finish")
            task = updateTask
            task.onFinishSignal.add(updateListener)
            totalTask.add(task)
        } else if (showcaseRepository.showcase == null) {
            DebugLog.logDebug(TAG, "loadMore: loading showcase from DB")
            val loadTask = ShowcaseLoadTask(showcaseRepository)
            loadTask.onFinishSignal.add(toListener {
                // A null result means the database had no showcase, so a server update is
                // requested and handled by updateListener.
                if (loadTask.result == null) {
                    DebugLog.logDebug(TAG, "loadMore: waiting for update task to finish")
                    val task = showcaseRepository.requestUpdateTask()
                    task.onFinishSignal.add(updateListener)
                    totalTask.add(task, false, "successive")
                } else {
                    DebugLog.logDebug(TAG, "loadMore: preparing result from cache")
                    val task = createUpdateTask()
                    // Once the cached items are published, a fresh update is requested in the same
                    // group. No updateListener is attached, so its result is not routed through
                    // handleUpdateTaskFinished.
                    task.onFinishSignal.add(toListener {
                        val task = showcaseRepository.requestUpdateTask()
                        totalTask.add(task, false, "successive")
                    })
                    totalTask.add(task)
                }
            })
            task = loadTask
            totalTask.add(task, false, "successive")
        } else {
            DebugLog.logDebug(TAG, "loadMore: preparing result from cache")
            val task = createUpdateTask()
            task.onFinishSignal.add(toListener {
                val task = showcaseRepository.requestUpdateTask()
                totalTask.add(task, false, "successive")
            })
            totalTask.add(task, false, "successive")
        }
        // Releasing currentTask when the whole group finishes allows the next loadMore.
        totalTask.onFinishSignal.add(toListener {
            DebugLog.logDebug(TAG, "loadMore: loadTask finished")
            currentTask = null
        })
        // Set before start so that handleUpdateTaskFinished, firing inside the group, can append
        // to it.
        currentTask = totalTask
        totalTask.start()
    }

    companion object {
        private val TAG = "ShowcaseViewItemRepository"

        /**
         * The key and both URLs come from the landscape id string. newLabel depends on
         * Arrays.binarySearch, which needs views to be sorted to give a reliable answer.
         */
        fun createLandscapeItem(category: String, landscapeInfo: ShowcaseLandscapeInfo): LandscapeViewItem {
            val landscapeFullId = landscapeInfo.id.toString()

            val item = LandscapeViewItem(category, LandscapeServer.resolvePhotoLandscapeUrl(landscapeFullId))
            item.key = landscapeFullId
            item.previewUrl = landscapeInfo.name
            item.pinned = false
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscapeFullId)
            item.timestamp = landscapeInfo.downloads
            item.downloaded = "13".equals(category, ignoreCase = true)
            item.newLabel = landscapeInfo.views != null
                    && Arrays.binarySearch(landscapeInfo.views!!, LandscapeViewInfo.ID_NIGHT) >= 0
            return item
        }
    }


    /**
     * Banners are added only for an inactive, non-trial subscription, outside the HUAWEI store and
     * not on desktop. Example: a 4-entry list gets the first banner at index 1, making 5 entries,
     * then the second at index 4, giving a, B1, b, c, B2, d.
     */
    private fun addBannerAds(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val model = YoHost.getInstance().model
        val subscription = model.subscription
        if (subscription.isInactive && !subscription.isInTrialPeriod() && StoreSettings.store != HostConfig.StoreType.HUAWEI && !DisplayInfo.isDesktop) {
            if (list.size > 0) list.add(1, createBannerItem("YOUR_AD_UNIT_ID_1"))
            if (list.size > 3) list.add(list.size - 1, createBannerItem("YOUR_AD_UNIT_ID_2"))
        }
        return list
    }

    /**
     * Rebuilds the category's landscape items from the current showcase.
     */
    fun reloadCategory(category: CategoryViewItem) {
        // Returns quietly when there is no showcase or no group id matches. Only the category's
        // items are replaced.
        val showcase = YoRepository.geti().getShowcaseRepository().showcase ?: return
        val entity = showcase.groups.firstOrNull { it.groupId.toString() == category.id } ?: return
        category.items = createGroupItem(entity).items
    }

    fun getLiveItems(): LiveData<Resource<List<CategoryViewItem>>> {
        return itemsLiveData
    }

    /**
     * When the last resource is loading or an error, the list comes back unchanged. Banners are
     * inserted only after a successful append and act on the whole list.
     */
    override fun decorate(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val resource = getLiveItems().value
        if (LandscapeShowcaseRepository.sIsEnabled && resource != null && resource.isSuccess()) {
            val data = resource.data
            if (data != null) {
                for (i in 0 until data.size) {
                    list.add(data[i])
                }
                addBannerAds(list)
            }
        } else if (LandscapeShowcaseRepository.sIsEnabled && resource == null) {
            loadMore()
        }
        return list
    }

    /**
     * Runs inside a task and throws if the repository has no showcase.
     */
    private fun prepareResults() {
        val start = System.currentTimeMillis()
        val repository = YoRepository.geti()
        val showcase = checkNotNull(repository.getShowcaseRepository().showcase)
        val result: MutableList<CategoryViewItem> = ArrayList(showcase.groups.size)
        for (i in 0 until showcase.groups.size) {
            val groupEntity = showcase.groups[i]
            val groupItem = createGroupItem(groupEntity)
            // Stores the original position as the tie-break key for DisplayOrderComparator.
            groupItem.itemCount = i
            result.add(groupItem)
        }
        result.sortWith(DisplayOrderComparator)
        // items is replaced with a new list rather than changed in place. doFinish publishes this
        // list.
        items = result
        totalGroupCount = showcase.entity.groupCount
        val elapsed = System.currentTimeMillis() - start
        DebugLog.logDebugFormatIfEnabled(TAG, "prepareResults: finished in $elapsed ms")
    }

    /**
     * A banner is a category with id "banner" and an empty name that carries the ad unit string in
     * iconUrl.
     */
    private fun createBannerItem(url: String?): CategoryViewItem {
        val item = CategoryViewItem("banner", "")
        item.iconUrl = url
        return item
    }

    /**
     * The group is collapsed when it is premium. It shows the new badge only when marked new and
     * updated less than 14 days ago. Example: marked new and updated 3 days ago gives a badge with
     * updatedAt equal to 3 days in milliseconds.
     */
    private fun createGroupItem(entity: GroupEntity): CategoryViewItem {
        val groupId = entity.groupId.toString()
        val serverInfo = entity.serverInfo
        val localInfo = entity.localInfo
        val item = CategoryViewItem(groupId, LocaleManager.getString(serverInfo.name))
        item.collapsed = serverInfo.isPremium

        val newTimeout = TimeUnit.DAYS.toMillis(14)
        val updatedAgo = System.currentTimeMillis() - localInfo.timestamp
        item.showNewBadge = updatedAgo < newTimeout && localInfo.isNew
        if (item.showNewBadge) {
            item.updatedAt = updatedAgo
        }

        val list = ArrayList<LandscapeViewItem>()

        val collection = LandscapeInfoCollection.geti()
        val model = YoHost.getInstance().model
        val subscription = model.subscription
        val unlocked = LocationIdStore.isUnlocked()
        // Throws if the group has no landscape array.
        for (i in 0 until serverInfo.landscapes!!.size) {
            val li = serverInfo.landscapes!![i]
            var landscapeItem = createLandscapeItem(groupId, li)
            // A landscape without its own premium flag takes the group's one
            landscapeItem.live = li.isPremium ?: item.collapsed
            // live stays false for the first landscape, when unlocked, or under an active
            // subscription. Example: index 2, locked, no subscription, in a premium group gives
            // live = true.
            if (i != 0 && !unlocked) {
                if (subscription.isActive) {
                    landscapeItem.live = false
                }
            } else {
                landscapeItem.live = false
            }

            var info = collection[landscapeItem.landscapeId]
            val timeout = TimeUnit.DAYS.toMillis(14)
            // seen applies only in groups without a badge and with collection info newer than 14
            // days. It then takes that info's isNew value.
            landscapeItem.seen = !item.showNewBadge && info != null && System.currentTimeMillis() - info.timestamp < timeout
            if (landscapeItem.seen && info != null) {
                landscapeItem.seen = info.isNew
            }
            list.add(landscapeItem)
        }
        item.items = list
        return item
    }



    /**
     * Copies the badge state into the group's local info, marks it notified and saves it in a
     * background task. Non-numeric ids are caught and unknown groups are skipped.
     */
    fun requestGroupUpdate(item: CategoryViewItem) {
        val showcase = checkNotNull(YoRepository.geti().getShowcaseRepository().showcase)
        try {
            val groupId = item.id.toInt()
            val groupEntity = showcase.groups.firstOrNull { it.groupId == groupId.toLong() }
            if (groupEntity == null) return
            groupEntity.localInfo.isNew = item.showNewBadge
            groupEntity.localInfo.isNotified = true
            val updateByTimeTask = GroupUpdateTask(groupEntity)
            updateByTimeTask.start()
        } catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    /**
     * Saves the changed group entity through the showcase repository while the task runs.
     */
    class GroupUpdateTask(val entity: GroupEntity): RunnableTask<Any?>() {
        override fun doRun() {
            val repository = YoRepository.geti()
            repository.getShowcaseRepository().update(entity)
        }
    }

    /**
     * The result is null when nothing is stored, and loadMore branches on that.
     */
    class ShowcaseLoadTask(val repository: LandscapeShowcaseRepository): RunnableTask<Showcase?>() {
        override fun doRun() {
            result = repository.retrieveShowcase()
        }
    }


}
