/*
 * Shows a category's landscapes as a grid and turns the view model's events into screen changes.
 * createContentView builds the toolbar and grid. It subscribes to CategoryItemsViewModel's
 * loading, items, item-update, selection, dialog and activity-start events, and wires a thumbnail
 * loader whose ready events redraw single cells. It then starts the model with the fragment
 * arguments. ItemAdapter sends clicks, long clicks and image loads back to the model and loader.
 * onCreate must run before createContentView, while onDestroyView and releaseContent detach
 * observers and dispose the loader.
 */
package yo.host.ui.landscape.category

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.base.BaseFragment
import app.core.DebugLog
import app.render.Vector2
import rs.lib.mp.event.Listener
import rs.lib.mp.event.toListener
import rs.lib.mp.locale.LocaleManager
import rs.lib.util.CoreUtils
import yo.app.R
import yo.host.ui.landscape.NavigationClickListener
import yo.host.ui.landscape.actionmodeui.ActionModeController
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.cardimage.GridSizer
import yo.host.ui.landscape.thumbnail.ImageViewThumbnailLoader
import yo.host.ui.landscape.dialog.PremiumUnlockDialog
import yo.host.ui.landscape.holder.ItemActionListener
import yo.host.ui.landscape.holder.ItemViewHolder
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.host.ui.landscape.actionmode.model.DialogState
import yo.host.ui.landscape.actionmode2.LandscapeArgs
import yo.host.ui.landscape.actionmode.model.UnlockDialogState
import yo.host.ui.landscape.actionmode.model.LandscapeFactory

class LandscapeCategoryItemsFragment : BaseFragment() {
    private lateinit var viewModel: CategoryItemsViewModel
    private lateinit var list: RecyclerView
    private lateinit var progress: ProgressBar
    /**
     * Created in onCreate and used directly by createContentView when it receives the model's
     * selection controller; as a lateinit it throws if read earlier.
     */
    private lateinit var myActionModelStatUiController: ActionModeController
    private lateinit var thumbnailLoader: ImageViewThumbnailLoader
    /**
     * Computed once from the activity on first use. The same value sets the loader's thumbnail
     * size and both the width and height of every item's thumbnail section.
     */
    private val thumbnailSize by lazy { GridSizer.instance.getColumnCount(checkNotNull(activity)) }
    private var dialog: AlertDialog? = null

    /**
     * While the model reports a selectable state, this fragment claims the back press instead of
     * letting it pass on.
     */
    override fun consumesBackPress(): Boolean {
        return viewModel.isSelectable()
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_category_items_fragment, parent, false)
        val activity = checkNotNull(activity as AppCompatActivity?)
        val toolbar = checkNotNull(view.findViewById<Toolbar>(R.id.toolbar))
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(NavigationClickListener(activity))
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setScreenTitle(LocaleManager.getString("Landscapes"))
        progress = checkNotNull(view.findViewById(R.id.progress))

        list = checkNotNull(view.findViewById(R.id.list))
        // A zero change duration lets the notifyItemChanged calls from thumbnail and item updates
        // redraw a cell without a change animation.
        list.itemAnimator?.changeDuration = 0L
        list.visibility = View.VISIBLE
        // Starts empty, and updateItems swaps in the list once the model emits items.
        list.adapter = ItemAdapter(emptyList())
        val columnCount = GridSizer.instance.getItemSpacing(activity)
        val layoutManager: RecyclerView.LayoutManager = GridLayoutManager(activity, columnCount, GridLayoutManager.VERTICAL, false)
        list.layoutManager = layoutManager

        viewModel = ViewModelProviders.of(this).get(CategoryItemsViewModel::class.java)

        // Each listener unwraps its value with checkNotNull, so a null event throws rather than
        // being ignored.
        viewModel.loading.add(object : Listener<Boolean> {
            override fun onEvent(value: Boolean?) {
                val isLoading = checkNotNull(value)
                progress.visibility = if (isLoading) View.VISIBLE else View.GONE
            }
        })
        viewModel.items.add(object : Listener<List<LandscapeViewItem>> {
            override fun onEvent(value: List<LandscapeViewItem>?) {
                updateItems(checkNotNull(value))
            }
        })
        viewModel.onItemUpdate.add(toListener { handleItemUpdate(it) })
        viewModel.onSelectionStateChange.add(toListener { state -> myActionModelStatUiController.onActionModeStateChanged(checkNotNull(state)) })
        viewModel.onCommand.add(toListener { showUnlockDialog(checkNotNull(it)) })
        viewModel.onStartActivity.add(toListener { handleRequest(checkNotNull(it)) })

        myActionModelStatUiController.setListener(viewModel.selectionController)

        thumbnailLoader = ImageViewThumbnailLoader(activity)
        thumbnailLoader.setThumbnailSize(Vector2(thumbnailSize.toFloat(), thumbnailSize.toFloat()))
        // Rebinds only the cell at the event's index instead of the whole grid.
        thumbnailLoader.thumbnailReadyEvent.add(toListener { e -> list.adapter?.notifyItemChanged(checkNotNull(e).index) })

        // Started only after every listener is attached, so the first loading and items events are
        // not missed. Throws if the fragment was created without the bundle from createArguments.
        viewModel.startWithArgs(checkNotNull(arguments))

        return view
    }

    override fun onDestroyView() {
        // Detaches the model's observers so its events stop reaching views of a destroyed layout.
        // createContentView attaches them again for the next view.
        viewModel.clearObservers()
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myActionModelStatUiController = ActionModeController(checkNotNull(activity) as AppCompatActivity)
    }

    /**
     * Only the landscape card request is forwarded to the model, with its result code and data,
     * and super is not called.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == CategoryItemsViewModel.LANDSCAPE_CARD_REQUEST_CODE -> viewModel.onLandscapeCardResult(resultCode, data)
            else -> CoreUtils.rethrowIfDebug(Exception("Unknown request code"))
        }
    }

    override fun releaseContent() {
        // Undoes the listener hookup from createContentView before the loader is disposed.
        myActionModelStatUiController.clearListener()
        thumbnailLoader.dispose(false)
        super.releaseContent()
    }

    private fun handleRequest(args: LandscapeArgs) {
        when(args.requestCode) {
            CategoryItemsViewModel.LANDSCAPE_CARD_REQUEST_CODE -> {
                val intent = Intent(activity, LandscapeCardActivity::class.java)
                // The extras come from the model's request, and a request without extras throws
                // here.
                intent.putExtras(checkNotNull(args.extras))
                startActivityForResult(intent, args.requestCode)
            }
            else -> CoreUtils.rethrowIfDebug(Exception("Unknown request code"))
        }
    }

    private fun handleItemUpdate(update: LandscapeFactory?) {
        val item = checkNotNull(update)
        DebugLog.logDebugFormatIfEnabled("LandscapeCategoryItemsFragment", "onItemUpdated: ${item.position}")
        // Updates for items that are not active are logged but leave the grid untouched.
        if (item.active) {
            list.adapter?.notifyItemChanged(item.position)
        }
    }

    private fun updateItems(items: List<LandscapeViewItem>) {
        // The title is reset on every items event and replaces the generic title set while the
        // view was built.
        setScreenTitle(viewModel.categoryTitle)
        val adapter = list.adapter as ItemAdapter
        adapter.items = items
        // The whole list is rebound, and then the layout animation replays for the new content.
        adapter.notifyDataSetChanged()
        list.scheduleLayoutAnimation()
    }

    private fun showUnlockDialog(item: DialogState) {
        // A hidden state closes any dialog on screen and forgets it. With nothing shown, only the
        // field is cleared.
        if (!item.visible) {
            dialog?.dismiss()
            dialog = null
            return
        }

        // A visible state must be an UnlockDialogState, or the cast throws. The shown dialog is
        // kept so a later hidden state can dismiss it.
        val dialog = PremiumUnlockDialog(checkNotNull(activity)).createDialog((item as UnlockDialogState).landscapeId)
        dialog.show()
        this.dialog = dialog
    }

    private inner class ItemAdapter(var items: List<LandscapeViewItem>) : RecyclerView.Adapter<ItemViewHolder>() {

        /**
         * One listener, created on first use, is shared by every view holder. It sends clicks to
         * the model and image requests to the thumbnail loader.
         */
        private val itemListener by lazy {
            object : ItemActionListener {
                override fun onItemClick(position: Int, item: LandscapeViewItem) = viewModel.onItemClick(position, item)
                override fun onItemLongClick(position: Int, item: LandscapeViewItem) = viewModel.onItemLongClick(position, item)
                override fun loadImage(position: Int, item: LandscapeViewItem, view: ImageView) = thumbnailLoader.load(position, item, view)
            }
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            // Each bind also passes the model's current category along with the item at that
            // position.
            holder.bind(position, viewModel.category, items[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val inflater = checkNotNull(parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            val itemView = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val thumbnailSection = checkNotNull(itemView.findViewById<View>(R.id.thumbnail_section))
            val thumbnailLayoutParams = thumbnailSection.layoutParams
            // A fixed size for the thumbnail section keeps every cell the same, whatever image is
            // later loaded into it.
            thumbnailLayoutParams.width = thumbnailSize
            thumbnailLayoutParams.height = thumbnailSize
            return ItemViewHolder(itemView, itemListener)
        }

    }

    companion object {
        /**
         * Stores the three values under the keys locationName, isGeoLocation and categoryItem.
         * createContentView throws when a fragment has no arguments bundle.
         */
        fun createArguments(locationName: String, isGeoLocation: Boolean, categoryItem: Parcelable): Bundle {
            val args = Bundle()
            args.putString("locationName", locationName)
            args.putBoolean("isGeoLocation", isGeoLocation)
            args.putParcelable("categoryItem", categoryItem)
            return args
        }
    }
}
