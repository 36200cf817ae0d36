package yo.host.ui.landscape.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.core.DebugLog
import app.core.DisplayInfo
import java.util.function.Predicate
import rs.lib.mp.file.RunnableTask
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.task.TaskEvent
import rs.lib.util.CoreUtils
import yo.host.ui.landscape.LandscapeOrganizerParams
import yo.host.ui.landscape.actionmode.SingleEventLiveData
import yo.host.ui.landscape.actionmode.model.CategoryQuery
import yo.host.ui.landscape.holder.CategoryViewItem
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.host.ui.landscape.repository.decorator.CategoryViewItemListDecorator
import yo.lib.gl.stage.landscape.photo.PhotoLandscape
import yo.lib.model.landscape.LandscapeShowcaseRepository
import yo.lib.model.server.LandscapeServer

/**
 * Keeps the landscape category list shown by the organizer, built from registered providers and
 * updated in place as category loads finish.
 */
class ViewItemRepository {
    /**
     * Index of categories by id, used for lookups and to skip duplicates. The "banner" category is
     * never put here by loadItems or the showcase observer, so only the published list holds it.
     */
    private val categoryItemsById = HashMap<String, CategoryViewItem>()
    private val categoryItemsLive = SingleEventLiveData<List<CategoryViewItem>>()
    private val categoryStatusLive = SingleEventLiveData<CategoryQuery>()

    /**
     * Merges showcase categories into the published list. A loading resource is ignored, and an
     * error counts as an empty result, so the current list is re-published unchanged. For example,
     * current [a, b] with showcase [banner, c (no items), a, d] becomes [a, b, banner, d]: c is
     * empty, a is already indexed, and banner is appended without being indexed.
     */
    private val showcaseObserver = object : Observer<Resource<List<CategoryViewItem>>> {
        override fun onChanged(res: Resource<List<CategoryViewItem>>?) {
            checkNotNull(res)
            if (res.isLoading) return
            var categories = res.data ?: listOf()
            if (res.isError) categories = listOf()
            // Until loadItems has published a list, showcase results are dropped.
            val currentCategories = categoryItemsLive.value ?: return
            val result = currentCategories.toMutableList()
            categories.indices.forEach { i ->
                val category = categories[i]
                if (categoryItemsById.containsKey(category.id)) return@forEach
                val isBanner = "banner" == category.id
                if (category.items.isEmpty() && !isBanner) return@forEach
                if (!isBanner) {
                    categoryItemsById[category.id] = category
                }
                result.add(category)
            }
            categoryItemsLive.value = result
        }
    }

    /**
     * Providers keyed by their registration name. Values are untyped and cast back by getProvider.
     */
    private val providers = HashMap<String, Any?>()
    /**
     * Decorators in registration order; loadItems passes each one the list built by the ones
     * before it.
     */
    private val decorators = ArrayList<CategoryViewItemListDecorator>()
    /**
     * setOrganizerParams must run before updateCategoryViewItem handles "recent", or reading this
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var myLandscapeOrganizerParams: LandscapeOrganizerParams

    /**
     * Registration order sets the decorator chain. On desktop the random, author and imported
     * providers are registered but do not decorate, yet getProvider still returns them. The
     * forever-observer stays attached until unobserveShowcase removes it.
     */
    init {
        CoreUtils.clearPending()
        registerProvider("NativeLandscapeRepository", NativeLandscapeRepository(), true)
        registerProvider("RandomLandscapeViewItemProvider", RandomLandscapeRepository(), !DisplayInfo.isDesktop)
        registerProvider("LocationLandscapeRepository", LocationLandscapeRepository(), true)
        registerProvider("AuthorLandscapeRepository", AuthorLandscapeRepository(), !DisplayInfo.isDesktop)
        registerProvider("ImportedLandscapeRepository", ImportedLandscapeRepository(), !DisplayInfo.isDesktop)
        val showcaseViewItemRepository = ShowcaseViewItemRepository()
        registerProvider("showcaseRepo", showcaseViewItemRepository, true)

        showcaseViewItemRepository.getLiveItems().observeForever(showcaseObserver)
    }

    val categoryItems: LiveData<List<CategoryViewItem>>
        get() = categoryItemsLive

    val isShowcaseLoaded: Boolean
        get() {
            // True once the showcase resource has finished loading; false while loading or when no
            // value has arrived yet.
            return getProvider<ShowcaseViewItemRepository>("showcaseRepo")?.getLiveItems()?.value?.isLoading == false
        }

    /**
     * Builds the category list by folding all decorators over an empty list, indexes it, and
     * starts async loads. The new list is published only after those loads start;
     * reloadCategoryItems therefore sees the previous value, or null on the first run.
     */
    fun loadItems() {
        CoreUtils.clearPending()
        DebugLog.logDebug("ViewItemRepository", "loadItems: showcaseEnabled=${LandscapeShowcaseRepository.sIsEnabled}")
        var duration = System.currentTimeMillis()
        var result = ArrayList<CategoryViewItem>()
        for (p in decorators) {
            // Each step wraps the decorator output in a new ArrayList, so the published value is
            // mutable; the MutableList casts in loadCategoryAsync and addRecentCategory depend on
            // that.
            result = ArrayList(p.decorate(result))
        }
        for (categoryViewItem in result) {
            if ("banner" != categoryViewItem.id) {
                categoryItemsById[categoryViewItem.id] = categoryViewItem
            }
            // A locked category always reloads. An unlocked one reloads only if it is "author" and
            // has an item visible in the list. Unlocked "recent" with items does not reload.
            var needLoadItems = true
            if (!categoryViewItem.locked) {
                needLoadItems = "author" == categoryViewItem.id && categoryViewItem.items.any { it.visibleInList }
            }
            if (needLoadItems) {
                reloadCategoryItems(categoryViewItem.id)
            }
        }
        duration = System.currentTimeMillis() - duration
        DebugLog.logDebugFormat("ViewItemRepository", "loadItems: finished in %d ms", duration)
        categoryItemsLive.value = result
    }

    /**
     * Only "author" and "recent" have loaders. Any other id reports an error and returns null,
     * which ends the task's doRun without a result, so doFinish does nothing.
     */
    private fun loadCategoryItems(category: String): List<LandscapeViewItem>? {
        DebugLog.logDebug("ViewItemRepository", "loadCategoryItems: $category")
        return when (category) {
            "author" -> checkNotNull(getProvider<AuthorLandscapeRepository>("AuthorLandscapeRepository")).loadLandscapes()
            "recent" -> checkNotNull(getProvider<ImportedLandscapeRepository>("ImportedLandscapeRepository")).loadLandscapes()
            else -> {
                val error = "loadCategoryItems NOT implemented for $category"
                DebugLog.reportError(error)
                CoreUtils.assertTrue(false, error)
                null
            }
        }
    }

    /**
     * Loads a category's items in doRun and applies them in doFinish. A category missing from the
     * index is logged and skipped.
     */
    private fun loadCategoryAsync(categoryId: String) {
        val categoryViewItem = getCategoryItem(categoryId)
        CoreUtils.assertNotNull(categoryViewItem, "Category item missing")
        if (categoryViewItem == null) {
            val e = IllegalStateException("Category item missing")
            DebugLog.logException(e)
            return
        }

        object : RunnableTask<CategoryQuery>() {
            override fun doRun() {
                val itemList = loadCategoryItems(categoryId) ?: return
                val status = CategoryQuery(categoryId)
                // For categories other than "author", selected means the load came back empty.
                // "author" keeps CategoryQuery's default. Example: "recent" with 0 items gives
                // selected=true; with 3 items it gives selected=false and then expanded=true.
                if ("author" != categoryViewItem.id) {
                    status.selected = itemList.isEmpty()
                }
                if (!status.selected) {
                    status.expanded = true
                }
                result = status
            }

            override fun doFinish(e: TaskEvent) {
                val status = result ?: return
                // Unlocks first, then refreshes the items from the provider, so the checks below
                // see the new items.
                categoryViewItem.locked = false
                updateCategoryViewItem(categoryViewItem)
                val hasList = categoryViewItem.items.any { it.visibleInList }
                // The index is the first premium item, or -1 if none, and is set only when some
                // item is visible in the list. Example: [x, y(premium), z] gives 1. For "recent",
                // updateCategoryViewItem marks the selected landscape as premium.
                if (hasList) {
                    status.index = categoryViewItem.items.indexOfFirst { it.premium }
                }
                // Three or more items give true; two or fewer give false.
                categoryViewItem.visibleOnly = categoryViewItem.items.size > 2
                // An empty category is removed from the index and from the published list in
                // place. The LiveData value is not reassigned, so observers learn of the removal
                // through the status event.
                if (status.selected) {
                    val removed = categoryItemsById.remove(categoryId)
                    if (removed != null) {
                        val categories = categoryItemsLive.value as? MutableList
                        categories?.remove(removed)
                    }
                }
                categoryStatusLive.value = status
            }
        }.start()
    }

    /**
     * Requires an indexed "random" category with at least one item, because items[0] is read. An
     * expanded status is emitted only when updateThumbnail changed the first thumbnail.
     */
    private fun reloadRandomCategory() {
        val category = checkNotNull(categoryItemsById["random"])
        val thumbnailUrl = category.items[0].thumbnailUrl
        val provider = checkNotNull(getProvider<RandomLandscapeRepository>("RandomLandscapeViewItemProvider"))
        provider.updateThumbnail(category)
        val isChanged = category.items[0].thumbnailUrl != thumbnailUrl
        if (isChanged) {
            val query = CategoryQuery("random")
            query.expanded = true
            categoryStatusLive.value = query
        }
    }

    /**
     * On desktop the category is built but neither indexed nor published, so the call has no
     * effect. Otherwise it needs a published, mutable list, and it re-sorts by categoryIndex so
     * "recent" takes its place.
     */
    private fun addRecentCategory() {
        CoreUtils.assertTrue(getCategoryItem("recent") == null, String.format("%s category already shown ", "recent"))
        if (getCategoryItem("recent") != null) return
        val category = CategoryViewItem("recent", LocaleManager.getString("Recent"))
        category.items = listOf()
        if (!DisplayInfo.isDesktop) {
            category.locked = true
        }
        if (!DisplayInfo.isDesktop) {
            categoryItemsById[category.id] = category
            val list = checkNotNull(categoryItemsLive.value) as MutableList<CategoryViewItem>
            list.add(category)
            list.sortWith(CategoryComparator())
            categoryItemsLive.value = list
        }
    }

    /**
     * Applies the block to the landscape's items in every category and returns the first of them.
     */
    fun updateItems(landscapeId: String, block: (LandscapeViewItem) -> Unit): LandscapeViewItem? {
        // Only indexed categories are visited, so "banner" items are skipped. HashMap order
        // decides which match is returned first.
        var first: LandscapeViewItem? = null
        for (category in categoryItemsById.values) {
            for (item in category.items) {
                if (item.landscapeId != landscapeId) continue
                block(item)
                if (first == null) first = item
            }
        }
        return first
    }

    /**
     * "random" refreshes synchronously. All other ids load asynchronously. An existing but empty
     * category is locked and the same list is re-published to show it loading. A missing "recent"
     * is created first; on desktop it stays missing, and loadCategoryAsync only logs.
     */
    fun reloadCategoryItems(category: String) {
        DebugLog.logDebug("ViewItemRepository", "reloadCategoryItems: $category")
        CoreUtils.clearPending()
        if ("random" == category) {
            reloadRandomCategory()
            return
        }
        val resurrection = getCategoryItem(category)
        if (resurrection == null && "recent" == category) {
            addRecentCategory()
        }
        val list = categoryItemsLive.value
        if (resurrection != null && resurrection.items.isEmpty() && list != null) {
            resurrection.locked = true
            categoryItemsLive.value = list
        }
        loadCategoryAsync(category)
    }

    /**
     * Returns null when the random provider has no current landscape id.
     */
    fun pickRandomLandscape(): LandscapeViewItem? {
        val provider = checkNotNull(getProvider<RandomLandscapeRepository>("RandomLandscapeViewItemProvider"))
        val id = provider.currentLandscapeId ?: return null

        var item: LandscapeViewItem? = null

        // Search for random selected item
        for (key in categoryItemsById.keys) {
            val categoryViewItem = checkNotNull(categoryItemsById[key])
            item = categoryViewItem.items.firstOrNull { id == it.landscapeId }
            if (item != null) break
        }
        return if (item == null) {
            createRandomLandscapeItem(id)
        } else {
            // A copy() is relabelled "random", so the category of the found item is left as it
            // was.
            item = item.copy()
            item.category = "random"
            item
        }
    }

    /**
     * Used when no category holds the id. The thumbnail and key come from the short id parsed out
     * of the full id.
     */
    private fun createRandomLandscapeItem(id: String): LandscapeViewItem {
        val item = LandscapeViewItem("random", id)
        val shortId = PhotoLandscape.parseShortId(id)
        item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
        item.pinned = false
        item.key = shortId
        return item
    }

    /**
     * Counterpart to the observeForever call in init.
     */
    fun unobserveShowcase() {
        getProvider<ShowcaseViewItemRepository>("showcaseRepo")?.getLiveItems()?.removeObserver(showcaseObserver)
    }

    /**
     * A provider registered with autoCreate must implement CategoryViewItemListDecorator, or the
     * cast throws ClassCastException.
     */
    private fun registerProvider(categoryId: String, provider: Any?, autoCreate: Boolean) {
        providers[categoryId] = provider
        if (autoCreate) {
            decorators.add(provider as CategoryViewItemListDecorator)
        }
    }

    /**
     * The cast is unchecked because of erasure, so a wrong type fails where the result is used,
     * not here. Unknown names give null.
     */
    private fun <T> getProvider(categoryId: String): T? = providers[categoryId] as T?

    val showcaseRepository: ShowcaseViewItemRepository
        get() = checkNotNull(getProvider<ShowcaseViewItemRepository>("showcaseRepo"))

    /**
     * For "author" it delegates. For "recent" it replaces the items only with a non-empty provider
     * list, returns early on null, and marks the currently selected landscape as premium.
     */
    private fun updateCategoryViewItem(category: CategoryViewItem) {
        CoreUtils.clearPending()
        DebugLog.logDebug("ViewItemRepository", "updateCategoryViewItem: ${category.id}")
        when (category.id) {
            "author" -> getProvider<AuthorLandscapeRepository>("AuthorLandscapeRepository")?.updateCategoryItem(category)
            "recent" -> {
                val provider = checkNotNull(getProvider<ImportedLandscapeRepository>("ImportedLandscapeRepository"))
                val list = provider.landscapes ?: return
                if (!list.isEmpty()) {
                    category.items = list
                    val currentId = myLandscapeOrganizerParams.selectedLandscapeId
                    if (currentId != null) {
                        var item: LandscapeViewItem? = null
                        for (i in list) {
                            if (i.landscapeId == currentId) {
                                item = i
                                break
                            }
                        }
                        item?.premium = true
                    }
                }
            }
            else -> {
                val error = "reloadCategoryItems NOT implemented for ${category.id}"
                DebugLog.reportError(error)
                CoreUtils.assertTrue(false, error)
            }
        }
    }

    @Synchronized
    fun getCategoryItem(category: String): CategoryViewItem? = categoryItemsById[category]

    val status: LiveData<CategoryQuery>
        get() = categoryStatusLive
    /**
     * Exposes the live index map itself, typed as read-only.
     */
    val categoryItemsMap: Map<String, CategoryViewItem>
        get() = categoryItemsById

    /**
     * Passes the params to each provider. Random mode is on only when landscapeId is "#random". A
     * null locationInfo makes checkNotNull throw.
     */
    fun setOrganizerParams(landscapeOrganizerParams: LandscapeOrganizerParams) {
        myLandscapeOrganizerParams = landscapeOrganizerParams
        getProvider<NativeLandscapeRepository>("NativeLandscapeRepository")?.updateParams(myLandscapeOrganizerParams)
        getProvider<AuthorLandscapeRepository>("AuthorLandscapeRepository")?.setOrganizerParams(myLandscapeOrganizerParams)
        getProvider<RandomLandscapeRepository>("RandomLandscapeViewItemProvider")?.setRandomEnabled("#random" == myLandscapeOrganizerParams.landscapeId)
        getProvider<LocationLandscapeRepository>("LocationLandscapeRepository")?.setLocationInfo(checkNotNull(myLandscapeOrganizerParams.locationInfo))
    }

    /**
     * "author" asks its provider directly. Other ids search the indexed category, and give null if
     * that id is unknown.
     */
    fun findLandscapeItem(categoryId: String, landscapeId: String): LandscapeViewItem? {
        return when (categoryId) {
            "author" -> getProvider<AuthorLandscapeRepository>("AuthorLandscapeRepository")?.getLandscape(landscapeId)
            else -> categoryItemsById[categoryId]?.items?.firstOrNull { it.landscapeId == landscapeId }
        }
    }

    /**
     * Find the first landscape view item in all items which have the given landscape ID and pass the optional filter
     */
    fun findLandscapeItemInAll(landscapeId: String, filter: Predicate<LandscapeViewItem>?): LandscapeViewItem? {
        // Searches the published list, which includes "banner", unlike the index. Throws if
        // nothing has been published yet.
        for (categoryViewItem in checkNotNull(categoryItemsLive.value)) {
            val landscapeViewItem = findLandscapeItemInList(categoryViewItem.items, landscapeId, filter)
            if (landscapeViewItem != null) return landscapeViewItem
        }
        return null
    }

    companion object {
        /**
         * Returns the first landscape view item in the given list which has the given landscape ID and passes the optional filter
         */
        private fun findLandscapeItemInList(list: List<LandscapeViewItem>, landscapeId: String, filter: Predicate<LandscapeViewItem>?): LandscapeViewItem? {
            return list.firstOrNull { it.landscapeId == landscapeId && (filter == null || filter.test(it)) }
        }
    }

    /**
     * Orders categories by ascending categoryIndex, using subtraction.
     */
    private class CategoryComparator : Comparator<CategoryViewItem> {
        override fun compare(cat1: CategoryViewItem, cat2: CategoryViewItem): Int = cat1.categoryIndex - cat2.categoryIndex
    }
}
