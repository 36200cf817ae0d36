/*
 * Builds a row of view type 4 that holds five square thumbnail item views, all inflated once when
 * the holder is created.
 */
package yo.host.ui.landscape.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt
import yo.app.R

class ThumbnailsViewHolder(itemView: View, thumbnailSize: Int) : BaseViewHolder(itemView) {
    override fun getItemViewType2(): Int
        = 4

    private val thumbnails: ViewGroup = itemView.findViewById(R.id.thumbnails)!!

    companion object Factory {
        fun inflateItem(thumbnailSize: Int, parent: ViewGroup): View {
            val context = parent.context
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val item = inflater.inflate(R.layout.landscape_organizer_landscape_item, parent, false)
            val thumbnailSection = item.findViewById<View>(R.id.thumbnail_section)!!
            // The thumbnail section's own LayoutParams object is resized and then also set on the
            // root item, so both views share one instance.
            val ll = thumbnailSection.layoutParams
            ll.width = thumbnailSize.toFloat().roundToInt()
            ll.height = thumbnailSize.toFloat().roundToInt()
            item.layoutParams = ll
            return item
        }
    }

    init {
        // 0..4 is inclusive, giving five children.
        for (i in 0..4) {
            // itemView serves only as the parent for inflation; the inflated views are added to
            // thumbnails.
            thumbnails.addView(inflateItem(thumbnailSize, itemView as ViewGroup))
        }
    }

}
