/*
 * Shows landscape categories on a TV browse screen, one row of cards per category, driven by a
 * shared LandscapeViewModel. onCreate sets up the thumbnail loader and the observers, then inits
 * the view model from the fragment arguments and asks it to load categories. Completed loads
 * rebuild all rows from categoriesLiveData. Card clicks go through cardModel to the view model.
 * The view model's unlock state opens or closes a premium-unlock dialog.
 */
package yo.tv.landscapes

import android.app.AlertDialog
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import app.core.DebugLog
import app.render.Vector2
import app.util.DensityUtils
import rs.lib.mp.event.toListener
import rs.lib.mp.locale.LocaleManager
import yo.host.ui.landscape.dialog.PremiumUnlockDialog
import yo.host.ui.landscape.holder.CategoryViewItem
import yo.host.ui.landscape.holder.ItemActionListener
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.host.ui.landscape.thumbnail.ImageViewThumbnailLoader
import yo.host.ui.landscape.actionmode.LandscapeViewModel
import yo.host.ui.landscape.actionmode.model.DialogState
import yo.host.ui.landscape.actionmode.model.UnlockDialogState

class LandscapeOrganizerBrowseFragment : BrowseSupportFragment() {
    private lateinit var viewModel: LandscapeViewModel
    private lateinit var thumbnailLoader: ImageViewThumbnailLoader
    private var currentDialog: AlertDialog? = null
    /**
     * Card callbacks shared by every LandscapePresenter. They reach thumbnailLoader and viewModel,
     * so they must not fire before onCreate has assigned both lateinit fields.
     */
    private val cardModel: ItemActionListener by lazy {
        object : ItemActionListener {
            override fun loadImage(index: Int, item: LandscapeViewItem, thumbnail: ImageView) {
                thumbnailLoader.load(index, item, thumbnail)
            }

            override fun onItemClick(index: Int, item: LandscapeViewItem) {
                viewModel.onItemClick(index, item)
            }

            /**
             * Returning false leaves long presses unhandled.
             */
            override fun onItemLongClick(index: Int, item: LandscapeViewItem): Boolean {
                return false
            }
        }
    }

    private fun populateItems() {
        // Nothing is built until the view model has a category list.
        val categories = viewModel.categoriesLiveData.value ?: return
        DebugLog.logDebug("LandscapeOrganizerBrowseFragment", "populateItems: categories ${categories.size}")
        populateRows(categories)
    }

    /**
     * Replaces the whole adapter on each call. Each category becomes one ListRow holding its own
     * card adapter. Each card keeps its position within its category, so categories with 3 and 0
     * items give two rows: the first has cards with indexes 0 to 2, the second is empty.
     */
    private fun populateRows(categories: List<CategoryViewItem>) {
        val listRowAdapter = ListRowPresenter().apply {
            shadowEnabled = false
            selectEffectEnabled = false
        }
        val headersPresenter = ArrayObjectAdapter(listRowAdapter)
        val size = categories.size
        for (i in 0 until size) {
            val categoryViewItem = categories[i]
            val cardPresenter = LandscapePresenter(cardModel)
            val landscapePresenter = ArrayObjectAdapter(cardPresenter)
            val cardCount = categoryViewItem.items.size
            for (cardIndex in 0 until cardCount) {
                val landscapeViewItem = categoryViewItem.items[cardIndex]
                landscapePresenter.add(LandscapeItem(cardIndex, categoryViewItem, landscapeViewItem))
            }
            // The category title is used as a lookup key for the localized header text.
            val localizedTitle = LocaleManager.getString(categoryViewItem.title)
            val title = HeaderItem(localizedTitle)
            headersPresenter.add(ListRow(title, landscapePresenter))
        }
        // Setting a new adapter discards the rows from any earlier load.
        setAdapter(headersPresenter)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugLog.logDebug("LandscapeOrganizerBrowseFragment", "onCreate")
        // Headers are drawn by LandscapeHeaderPresenter through this selector.
        setHeaderPresenterSelector(CardPresenterSelector())
        val activityTrace = getActivity() ?: throw IllegalStateException("Required value was null.")
        setTitle(LocaleManager.getString("Landscapes"))
        // Thumbnails are requested as squares whose side is 200 dp converted to pixels.
        val cardSizePx = DensityUtils.dpToPx(activityTrace, 200)
        val thumbnailLoader = ImageViewThumbnailLoader(activityTrace).apply {
            setTransformEnabled(false)
            setThumbnailSize(Vector2(cardSizePx.toFloat(), cardSizePx.toFloat()))
            // A change reported by the loader triggers a fresh category load, whose completion
            // repopulates the rows.
            changeEvent.add(toListener {
                viewModel.loadCategories()
            })
            thumbnailReadyEvent.add(toListener { thumbnailEvent ->
                val index = thumbnailEvent?.index ?: throw IllegalStateException("Required value was null.")
                val viewItem = thumbnailEvent?.viewItem ?: throw IllegalStateException("Required value was null.")
                // Select the row of the category the loaded thumbnail belongs to
                val groupIndex = viewModel.categoriesLiveData.value?.indexOfFirst { it.id == viewItem.category } ?: throw IllegalStateException("Required value was null.")
                setSelectedPosition(groupIndex)
            })
        }
        this.thumbnailLoader = thumbnailLoader
        // Scoped to the activity, so the view model is shared with anything else in that activity
        // that asks for the same class.
        viewModel = ViewModelProviders.of(activityTrace).get(LandscapeViewModel::class.java)
        viewModel.loadCompletedLiveData.observe(this, Observer {
            populateItems()
        })
        // A null status is ignored; otherwise the visible flag alone decides whether the progress
        // bar shows.
        viewModel.progressLiveData.observe(this, Observer { status ->
            status?.let {
                if (it.visible) {
                    progressBarManager.show()
                } else {
                    progressBarManager.hide()
                }
            }
        })
        viewModel.unlockLiveData.observe(this, Observer { handleUnlockState(it) })
        val args = getArguments() ?: throw IllegalStateException("Required value was null.")
        // The view model must be initialized from the arguments and saved state before the first
        // loadCategories call.
        viewModel.init(args, savedInstanceState)
        viewModel.loadCategories()
    }

    override fun onStart() {
        super.onStart()
        DebugLog.logDebug("LandscapeOrganizerBrowseFragment", "onStart")
    }

    /**
     * A null state is ignored. A visible state opens a new dialog. Any other state closes the
     * dialog being tracked, if there is one.
     */
    private fun handleUnlockState(state: DialogState?) {
        if (state == null) return
        if (state.visible) {
            showUnlockDialog(state)
            return
        }
        currentDialog?.let {
            it.dismiss()
            currentDialog = null
        }
    }

    private fun showUnlockDialog(state: DialogState?) {
        val activityTrace = getActivity() ?: throw IllegalStateException("Required value was null.")
        val dialogController = PremiumUnlockDialog(activityTrace).apply {
            // Clears the reference when the dialog is dismissed, so a later hidden state does not
            // dismiss it again.
            dismissSignal.add(toListener { currentDialog = null })
        }
        // The state must be an UnlockDialogState to supply the landscape id; any other DialogState
        // makes this cast throw.
        state as UnlockDialogState
        val dialog = dialogController.createDialog(state.landscapeId)
        dialog.show()
        currentDialog = dialog
    }
}
