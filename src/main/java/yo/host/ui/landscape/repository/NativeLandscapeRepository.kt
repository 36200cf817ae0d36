/*
 * Builds the "Live landscapes" category for the landscape organizer. decorate appends a category
 * holding one item per native landscape id, each with a localized title, a thumbnail path and
 * subscription or trial flags. loadItems reads the selected id, source and show flag that
 * updateParams stores, so updateParams must run before decorate for them to take effect. When all
 * three are set, a pinned, favorite "Default" entry for the shortcut's landscape comes first. The
 * public companion method updateItemState computes the flags and reports whether they changed.
 */
package yo.host.ui.landscape.repository

import android.content.Context
import android.net.Uri
import app.core.DebugLog
import app.core.SystemContext as RsSystemContext
import rs.lib.mp.locale.LocaleManager
import rs.lib.util.CoreUtils
import yo.host.Host
import yo.host.options.LocationIdStore
import yo.host.ui.landscape.LandscapeOrganizerParams
import yo.host.ui.landscape.holder.CategoryViewItem
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.host.ui.landscape.repository.decorator.CategoryViewItemListDecorator
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.landscape.NativeLandscapeIds
import yo.valdero.core.PhotoLandscapeHelper
import java.io.File

class NativeLandscapeRepository : CategoryViewItemListDecorator {
    /**
     * These three fields are written only by updateParams and read by loadItems to decide whether
     * to add the Default entry.
     */
    private var showNativeItems = false
    private var selectedId: String? = null
    private var selectedSource: String? = null
    private val context: Context = RsSystemContext.geti().context
    private val myPhotoLandscapeHelper = PhotoLandscapeHelper(context)

    override fun decorate(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val item = CategoryViewItem("native", LocaleManager.getString("Live landscapes"))
        item.items = loadItems()
        list.add(item)
        return list
    }

    fun updateParams(params: LandscapeOrganizerParams) {
        val showNativeItem = params.showNativeItems
        showNativeItems = showNativeItem
        selectedId = params.selectedId
        selectedSource = params.selectedSource
    }

    private fun loadItems(): MutableList<LandscapeViewItem> {
        val TAG = "NativeLandscapeRepository"
        DebugLog.logDebug(TAG, "loadItems: started")
        val startTime = System.currentTimeMillis()
        val ids = NativeLandscapeIds.IDS.toList()
        // The capacity leaves one extra slot for the optional Default entry.
        val items = ArrayList<LandscapeViewItem>(ids.size + 1)
        val selectedId = this.selectedId
        if (selectedId != null && selectedSource != null && showNativeItems) {
            // Falls back to the village landscape when the shortcut manager finds no landscape for
            // the selected id.
            val id = Host.geti().shortcutManager.findLandscapeId(selectedId) ?: "com.yowindow.village"
            CoreUtils.assertNotNull(id, "landscapeId can NOT be null")
            var title: String
            val info = LandscapeInfoCollection.geti().get(id)
            // With a manifest the title reads "Default (<localized manifest name>)"; without one
            // it is just "Default".
            if (info != null && info.manifest != null) {
                title = LocaleManager.getString("Default") + " (" + LocaleManager.getString(info.manifest.name) + ")"
            } else {
                title = LocaleManager.getString("Default")
            }
            val item = LandscapeViewItem("native", id)
            item.info = info
            // previewUrl holds the display title here, not a URL.
            item.previewUrl = title
            item.pinned = true
            // The Default entry skips updateItemState, so its selected and live flags keep their
            // initial values.
            item.favorite = true
            if (info != null) {
                item.thumbnailUrl = resolveThumbnail(info)
            }
            items.add(item)
        }
        for (id in ids) {
            // Every native id must have an info in the collection, and that info must carry an id;
            // otherwise loading throws.
            val info = LandscapeInfoCollection.geti().get(id) ?: throw IllegalStateException("Required value was null.")
            val title = LocaleManager.getString(info.manifest.name)
            val id: String = info.id ?: throw IllegalStateException("Required value was null.")
            val item = LandscapeViewItem("native", id)
            item.info = info
            item.previewUrl = title
            item.thumbnailUrl = resolveThumbnail(info)
            item.pinned = true
            updateItemState(item)
            items.add(item)
        }
        DebugLog.logDebugFormat(TAG, "loadItems: finished in %d ms", System.currentTimeMillis() - startTime)
        return items
    }

    private fun resolveThumbnail(info: LandscapeInfo): String {
        val landscapeId = info.id ?: throw IllegalStateException("Required value was null.")
        val isNative = LandscapeInfo.Companion.isNative(landscapeId)
        return if (isNative) {
            toAssetPath(landscapeId)
        } else {
            // thumbnail cache directory
            val outDir = myPhotoLandscapeHelper.getDirectory(3)
            // A non-native id maps to a cached file named after the last segment of its URI, so an
            // id ending in /abc gives <dir>/abc.thumb_new2.
            val path: String? = outDir + File.separator + Uri.parse(landscapeId).lastPathSegment + ".thumb_new2"
            var thumbUrl = "file://" + File(path).absolutePath
            val isUrl = landscapeId.startsWith("http") || landscapeId.startsWith("https")
            // An id starting with http uses "/thumb.jpg" appended to the id instead of the cached
            // file.
            if (isUrl) thumbUrl = landscapeId + "/thumb.jpg"

            thumbUrl
        }
    }

    companion object {
        /**
         * Drops everything up to and including the first dot, so com.yowindow.village gives
         * landscape/thumb/village.jpg. An id without a dot keeps its full text, because indexOf
         * returns -1 and start becomes 0.
         */
        internal fun toAssetPath(id: String): String {
            val start = id.indexOf(".") + 1
            val name = id.substring(start)
            return "file:///android_asset/landscape/thumb/$name.jpg"
        }

        fun updateItemState(viewItem: LandscapeViewItem): Boolean {
            var info = viewItem.info ?: throw IllegalStateException("Required value was null.")
            var isReadOnly = LocationIdStore.isReadOnly()
            var licenseManager = Host.geti().model.subscriptionStatus

            // An item counts as live-inactive when the subscription is inactive and the landscape
            // is premium; a native landscape additionally needs no notable date.
            var isLiveInactive = licenseManager.isInactive && info.isPremium()
            isLiveInactive = isLiveInactive && (!info.isNative() || !licenseManager.hasNotableDate())
            // Live-inactive items with a nonzero trial counter become selected, and those with a
            // counter of zero become live.
            var isSelected = isLiveInactive && info.trialDaysCounter != 0
            // changed compares against the value before the read-only mask is applied. In
            // read-only mode it can therefore report true even though the stored flag stays false.
            var changed = viewItem.selected != isSelected
            viewItem.selected = isSelected && !isReadOnly

            var isLive = isLiveInactive && info.trialDaysCounter == 0
            changed = changed || viewItem.live != isLive
            viewItem.live = isLive && !isReadOnly
            return changed
        }
    }
}
