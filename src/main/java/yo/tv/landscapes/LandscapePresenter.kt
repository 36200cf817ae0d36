/*
 * Makes and binds the TV cards for one category row. Each card is a LandscapeCardView filled from
 * a LandscapeItem. Image loading and clicks are handed to the shared ItemActionListener, along
 * with the card's index within its category.
 */
package yo.tv.landscapes

import android.text.TextUtils
import android.view.ViewGroup
import app.core.DebugLog
import androidx.leanback.widget.Presenter
import yo.host.ui.landscape.holder.ItemActionListener
import yo.tv.landscapes.view.LandscapeCardView

class LandscapePresenter(private val viewHolderModel: ItemActionListener) : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup?): Presenter.ViewHolder {
        val context = parent?.context ?: throw IllegalStateException("Required value was null.")
        val view = LandscapeCardView(context)
        return Presenter.ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        val item = item as LandscapeItem?
                ?: throw IllegalStateException("Required value was null.")
        val h = viewHolder ?: throw IllegalStateException("Required value was null.")
        DebugLog.logDebug("LandscapePresenter", "onBindViewHolder: $h to $item")
        val view = h.view as LandscapeCardView
        view.bind(item)
        val url = item.item.thumbnailUrl
        // A thumbnail is requested only for enabled categories with a non-empty URL; other cards
        // keep whatever image bind set.
        if (item.category.enabled && !TextUtils.isEmpty(url)) {
            viewHolderModel.loadImage(item.index, item.item, view.getImage())
        }
        // The listener is replaced on each bind, so a recycled view reports the item it currently
        // shows.
        h.view.setOnClickListener {
            viewHolderModel.onItemClick(item.index, item.item)
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
    }
}
