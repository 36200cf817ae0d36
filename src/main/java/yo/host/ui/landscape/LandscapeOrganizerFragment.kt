/*
 * Shows the organizer's categories as a vertical list of horizontal landscape rows and keeps them
 * in step with LandscapeViewModel. onCreate initialises the view model from the arguments and
 * starts loading. onCreateView builds the list and subscribes to the view model's live data and
 * signals, turning each event into a list change, an activity start, a toast, a dialog or a
 * permission request. Activity and permission results go back to the view model. The signal
 * listeners added in onCreateView are removed in onDestroyView because they hold on to the views.
 */
package yo.host.ui.landscape

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.render.Vector2
import app.ui.text.ViewVisibilityKt.setVisibleOrGone
import rs.lib.mp.event.Signal
import rs.lib.mp.event.toListener
import rs.lib.mp.locale.LocaleManager
import yo.app.R
import yo.host.ui.landscape.actionmode.LandscapeViewModel
import yo.host.ui.landscape.actionmode.model.LandscapeFactory
import yo.host.ui.landscape.actionmode.model.UnlockDialogState
import yo.host.ui.landscape.actionmode2.ActionModeItem
import yo.host.ui.landscape.actionmode2.LandscapeArgs
import yo.host.ui.landscape.actionmodeui.ActionModeController
import yo.host.ui.landscape.actionmodeui.ActionModeListener
import yo.host.ui.landscape.card.LandscapeCardActivity
import yo.host.ui.landscape.cardimage.GridSizer
import yo.host.ui.landscape.dialog.PremiumUnlockDialog
import yo.host.ui.landscape.holder.BaseViewHolder
import yo.host.ui.landscape.holder.CategoryViewItem
import yo.host.ui.landscape.holder.ItemActionListener
import yo.host.ui.landscape.holder.ItemViewHolder
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.host.ui.landscape.holder.RandomLandscapeCategoryViewHolder
import yo.host.ui.landscape.thumbnail.ImageViewThumbnailLoader
import yo.valdero.activity.ValdeRoActivity

/**
 * The landscape organizer's fragment: it owns the LandscapeViewModel, which is set up from the
 * arguments, shows its categories as rows of landscapes, hosts the speed dial and the categories
 * fragment, starts what the view model asks for and hands the results back to it.
 * attachedSignal tells the host when the fragment is attached, so it can observe the view model.
 */
class LandscapeOrganizerFragment : Fragment() {
    val attachedSignal = Signal<Fragment?>()

    /**
     * Scoped to this fragment, so the same view model outlives a re-created view and survives
     * configuration changes.
     */
    private val viewModel by lazy { ViewModelProviders.of(this).get(LandscapeViewModel::class.java) }

    private lateinit var list: RecyclerView
    private lateinit var progress: View
    private lateinit var thumbnailLoader: ImageViewThumbnailLoader
    private lateinit var actionMode: ActionModeController
    private var categories: List<CategoryViewItem> = emptyList()
    private var dialog: AlertDialog? = null
    /**
     * Used as the pixel width and height of every thumbnail section and as the loader's size; lazy
     * because requireActivity needs the fragment to be attached.
     */
    private val itemSize by lazy { GridSizer.instance.getColumnCount(requireActivity()) }
    /**
     * Redraws one landscape cell. A category whose row is not on screen has no holder, so the
     * update is dropped; the row catches up when it is bound again, since bind refreshes the whole
     * row. A hidden update removes the cell, and anything else rebinds it.
     */
    private val itemListener = toListener<LandscapeFactory> { update ->
        val index = categories.indexOfFirst { it.id == update?.categoryId }
        val row = list.findViewHolderForAdapterPosition(index) as? CategoryHolder
        if (update == null || row == null) return@toListener
        if (update.hidden) row.items.adapter?.notifyItemRemoved(update.position) else row.items.adapter?.notifyItemChanged(update.position)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        attachedSignal.dispatch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // init must come before loadCategories so the load works with the arguments and any saved
        // state.
        viewModel.init(requireArguments(), savedInstanceState)
        viewModel.loadCategories()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.landscape_organizer_fragment, container, false)
        progress = view.findViewById<View>(R.id.progress)!!
        list = view.findViewById<RecyclerView>(R.id.list)!!
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = CategoryAdapter()
        thumbnailLoader = ImageViewThumbnailLoader(requireActivity())
        // The loader gets the same square size that the item adapter sets on each thumbnail
        // section.
        thumbnailLoader.setThumbnailSize(Vector2(itemSize.toFloat(), itemSize.toFloat()))
        actionMode = ActionModeController(requireActivity() as AppCompatActivity)
        actionMode.setListener(object : ActionModeListener {
            override fun onDestroyActionMode() = viewModel.finishActionMode()
            // The listener's buttons become action indices for the view model: edit 0, properties
            // 1, share 2, delete 3.
            override fun onDeleteItemClick() = onActionItem(3)
            override fun onShareItemClick() = onActionItem(2)
            override fun onEditItemClick() = onActionItem(0)
            override fun onOpenItemPropsClick() = onActionItem(1)
        })
        // After re-creation the child fragment manager restores the speed dial itself, so adding
        // it again would stack a second one.
        if (savedInstanceState == null) {
            childFragmentManager.beginTransaction().add(R.id.speed_dial_fragment, SpeedDialFragment()).commit()
        }
        val vm = viewModel
        // The current list is used at once so the adapter has rows before the first observer call.
        categories = vm.getCategoriesLiveData().value ?: emptyList()
        vm.getCategoriesLiveData().observe(viewLifecycleOwner) {
            changeList {
                categories = it
                list.adapter?.notifyDataSetChanged()
            }
            // Posted so that showing every category runs after the list has taken in the new data.
            list.post { vm.showAllCategories() }
        }
        vm.getCategoryUpdatesLiveData().observe(viewLifecycleOwner) { query ->
            changeList {
                val index = categories.indexOfFirst { it.id == query.categoryId }
                // An id not among the current categories falls back to a full refresh.
                if (index != -1) list.adapter?.notifyItemChanged(index) else list.adapter?.notifyDataSetChanged()
            }
        }
        // A plain signal, not live data, so it stays attached until onDestroyView removes it.
        vm.itemUpdates.add(itemListener)
        vm.getNavigationLiveData().observe(viewLifecycleOwner) { startActivityFor(it) }
        vm.getProgressLiveData().observe(viewLifecycleOwner) { setVisibleOrGone(progress, it.visible) }
        vm.getToastLiveData().observe(viewLifecycleOwner) { Toast.makeText(activity, it.message, it.duration).show() }
        vm.getUnlockLiveData().observe(viewLifecycleOwner) { state ->
            dialog?.dismiss()
            dialog = if (state.visible) PremiumUnlockDialog(requireActivity()).createDialog((state as UnlockDialogState).landscapeId) else null
            dialog?.show()
        }
        // The request code is passed on, but onRequestPermissionsResult answers whatever request
        // the live data holds at that time.
        vm.getPermissionRequestLiveData().observe(viewLifecycleOwner) { requestPermissions(arrayOf(it.permissionName), it.code) }
        // removeAll in onDestroyView drops this listener along with any other on the same value.
        vm.getActionModeState().add(toListener { it?.let { state -> actionMode.onActionModeStateChanged(state) } })
        vm.getScrollPositionLiveData().observe(viewLifecycleOwner) { list.scrollToPosition(it) }
        vm.getScrollTargetLiveData().observe(viewLifecycleOwner) { target ->
            if (target.vertical) list.scrollToPosition(target.y)
            (list.findViewHolderForAdapterPosition(target.y) as? CategoryHolder)?.items?.scrollToPosition(maxOf(target.x, 0))
        }
        return view
    }

    /**
     * Changes the list now, or once the layout it is computing ends: a thumbnail bound during the
     * layout runs the main thread's posted work (an import's end, a category's reload).
     */
    private fun changeList(change: () -> Unit) {
        // RecyclerView rejects adapter notifications during a layout pass, so in that case the
        // change waits for the main thread.
        if (list.isComputingLayout) list.post(change) else change()
    }

    private fun onActionItem(index: Int) {
        viewModel.onActionModeItemClick(ActionModeItem().apply { this.index = index })
    }

    private fun startActivityFor(args: LandscapeArgs) {
        // Each request code picks the screen: 16 the landscape card, 4 any document, 3 an image, 2
        // the camera writing to args.uri, 9 and 5, 7, 8 the photo editor on args.uri, 10 a viewer.
        // Every other code opens the folder picker.
        val intent = when (args.requestCode) {
            16 -> Intent(activity, LandscapeCardActivity::class.java)
            4 -> Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            3 -> Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
            2 -> Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).putExtra(android.provider.MediaStore.EXTRA_OUTPUT, args.uri)
            9 -> Intent(activity, ValdeRoActivity::class.java).setAction(ValdeRoActivity.ACTION_OPEN_NEW_PHOTO).setData(args.uri)
            5, 7, 8 -> Intent(activity, ValdeRoActivity::class.java).setData(args.uri)
            10 -> Intent(Intent.ACTION_VIEW, args.uri)
            else -> Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        }
        // Extras are added last, so they reach whichever intent was chosen.
        args.extras?.let { intent.putExtras(it) }
        // The request code comes back in onActivityResult, where the view model tells the results
        // apart.
        startActivityForResult(intent, args.requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Ignores the request code and permissions; the grant results go to the permission state
        // of the request the view model last published, if there is one.
        viewModel.getPermissionRequestLiveData().value?.permissionState?.onResult(grantResults)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) viewModel.onHideFragment() else viewModel.onShowFragment()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view model writes the saved state, and the state comes back to it through init in
        // onCreate.
        viewModel.saveState(outState)
    }

    fun onBackPressed(): Boolean = viewModel.onBackPressed()

    override fun onDestroyView() {
        // These listeners refer to this view's list and action mode, so they must go with the view
        // while the view model lives on.
        viewModel.itemUpdates.remove(itemListener)
        viewModel.getActionModeState().removeAll()
        // Thumbnail loading stops together with the views it fills.
        thumbnailLoader.dispose(false)
        super.onDestroyView()
    }

    override fun onDestroy() {
        viewModel.onDestroyFragment()
        super.onDestroy()
    }

    private inner class CategoryAdapter : RecyclerView.Adapter<BaseViewHolder>() {
        override fun getItemCount() = categories.size

        /**
         * The category with id "random" gets its own row type, 5; every other category is a
         * regular row, 1.
         */
        override fun getItemViewType(position: Int) = if (categories[position].id == "random") 5 else 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            if (viewType == 5) {
                return RandomLandscapeCategoryViewHolder(inflater.inflate(R.layout.landscape_organizer_random_item, parent, false), viewModel)
            }
            return CategoryHolder(inflater.inflate(R.layout.landscape_organizer_category_item, parent, false))
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
            val category = categories[position]
            // Hidden and empty categories keep their positions but show nothing, so adapter
            // positions always match indices into categories, which the update listeners rely on.
            setVisibleOrGone(holder.itemView, category.visible && category.items.isNotEmpty())
            if (!category.visible || category.items.isEmpty()) return
            if (holder is RandomLandscapeCategoryViewHolder) holder.bind(category) else (holder as CategoryHolder).bind(category)
        }
    }

    /** A category: its title, "more" and its landscapes in a horizontal row. */
    private inner class CategoryHolder(view: View) : BaseViewHolder(view) {
        private val title: TextView = view.findViewById<TextView>(R.id.title)!!
        private val more: TextView = view.findViewById<TextView>(R.id.more)!!
        val items: RecyclerView = view.findViewById<RecyclerView>(R.id.list)!!
        private var category: CategoryViewItem? = null

        init {
            items.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            items.adapter = ItemAdapter()
            more.text = LocaleManager.getString("More")
        }

        /**
         * Same value that getItemViewType gives regular rows.
         */
        override fun getItemViewType2() = 1

        fun bind(category: CategoryViewItem) {
            this.category = category
            title.text = category.title
            // The listener is set again on each bind so "more" acts on the category now shown.
            more.setOnClickListener { viewModel.onMoreClick(category) }
            // The whole row is redrawn because the holder may now show another category.
            items.adapter?.notifyDataSetChanged()
        }

        private inner class ItemAdapter : RecyclerView.Adapter<ItemViewHolder>() {
            private val listener = object : ItemActionListener {
                override fun onItemClick(position: Int, item: LandscapeViewItem) = viewModel.onItemClick(position, item)
                override fun onItemLongClick(position: Int, item: LandscapeViewItem) = viewModel.onItemLongClick(position, item)
                override fun loadImage(position: Int, item: LandscapeViewItem, view: ImageView) = thumbnailLoader.load(position, item, view)
            }

            /**
             * Zero before the first bind, so onBindViewHolder never runs without a category.
             */
            override fun getItemCount() = category?.items?.size ?: 0

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.landscape_organizer_landscape_item, parent, false)
                // Each thumbnail section is made square at itemSize.
                view.findViewById<View>(R.id.thumbnail_section)!!.layoutParams.apply { width = itemSize; height = itemSize }
                return ItemViewHolder(view, listener)
            }

            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                val category = checkNotNull(category)
                holder.bind(position, category, category.items[position])
            }
        }
    }
}
