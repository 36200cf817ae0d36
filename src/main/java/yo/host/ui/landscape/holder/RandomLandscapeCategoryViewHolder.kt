/*
 * Binds the random landscape category card: a fixed localized title and summary, a new badge, a
 * premium selector state, a click that forwards to LandscapeViewModel, and a square thumbnail.
 * bind() first sizes the icon and shows a cached placeholder cropped from a bundled image. It then
 * loads the first item's thumbnail with Picasso on the IO dispatcher and swaps it in on the main
 * thread if a bitmap comes back.
 */
package yo.host.ui.landscape.holder

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.errors.ExceptionHandlers
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.locale.LocaleManager
import yo.app.R
import yo.host.ratedialog.getSafely
import yo.host.ui.landscape.actionmode.LandscapeViewModel

class RandomLandscapeCategoryViewHolder(itemView: View, private val myViewModel: LandscapeViewModel) : BaseViewHolder(itemView) {
    private val myContext: Context = itemView.context

    private val selectorView: View = itemView.findViewById(R.id.selector)!!
    private val titleView: TextView = itemView.findViewById(R.id.title)!!
    private val summaryView: TextView = itemView.findViewById(R.id.summary)!!
    private val newBadgeView: View = itemView.findViewById(R.id.iv_new)!!
    private val iconView: ImageView = itemView.findViewById(R.id.icon)!!

    /**
     * Placeholder built once per holder by createThumbnailDrawable and reused on every later bind.
     */
    private var cachedDrawable: Drawable? = null

    override fun getItemViewType2(): Int
        = 5


    fun bind(viewItem : CategoryViewItem) {
        // The category must hold at least one item; an empty list throws
        // IndexOutOfBoundsException.
        val item = viewItem.items[0];

        selectorView.isActivated = item.premium

        itemView.setOnClickListener {
            // Read at click time rather than bind time, so the position reflects any moves since
            // binding.
            val position = adapterPosition
            myViewModel.onItemClick(position, item);
        }

        titleView.text = LocaleManager.getString("Random landscape")
        summaryView.text = LocaleManager.getString("New landscape every day")
        newBadgeView.visibility = if (viewItem.showNewBadge) View.VISIBLE else View.GONE

        //----------------------------------------
        //---------------- icon ------------------
        //----------------------------------------
        var thumbnailSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64f, resources.displayMetrics).toInt()

        // Match the thumbnail to the measured height of the card
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            // measure(0, 0) passes UNSPECIFIED specs, so the card reports its natural height; on
            // KitKat and below the 64 dp fallback stays, for example 128 px at density 2.
            val card = itemView.findViewById<View>(R.id.photo_landscape_card)!!
            card.measure(0, 0)
            thumbnailSize = card.measuredHeight
        }

        val layoutParams = iconView.layoutParams
        layoutParams.width = thumbnailSize
        layoutParams.height = thumbnailSize
        iconView.layoutParams = layoutParams

        val placehodler = createThumbnailDrawable(thumbnailSize)
        val radius = resources.getDimensionPixelSize(R.dimen.organizer_thumbnail_radius)
        // Runs on the main thread with ExceptionHandlers.handler handling failures; only the
        // Picasso load moves to IO, and a null result leaves the placeholder in place.
        GlobalScope.launch(ExceptionHandlers.handler + Dispatchers.Main) {
            iconView.setImageDrawable(placehodler)
            // load in background
            val bitmap = withContext(Dispatchers.IO) {
                Picasso.get().load(item.thumbnailUrl)
                        .transform(RoundedCornersTransformation(radius, 0, RoundedCornersTransformation.CornerType.LEFT))
                        .centerCrop()
                        .resize(thumbnailSize, thumbnailSize)
                        .getSafely()
            }
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap)
            }
        }
    }

    private val resources: Resources
        get() = myContext.resources

    private fun createThumbnailDrawable(thumbnailSize: Int): Drawable {
        // The first call fixes the size: later calls return the same drawable whatever
        // thumbnailSize they pass.
        if (cachedDrawable == null) {
            val d = ContextCompat.getDrawable(itemView.context, R.drawable.new_york_no_ads) as BitmapDrawable
            var bitmap = d.bitmap
            // Scales to height thumbnailSize keeping the aspect ratio, then crops a centered
            // square; a 300x200 source with size 100 gives scale 0.5, a 150x100 bitmap, and a crop
            // starting at x = (150 - 100) / 2 = 25.
            val scale = thumbnailSize.toFloat() / bitmap.height.toFloat()
            val scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.width * scale), thumbnailSize, true)
            bitmap = if (bitmap.width > thumbnailSize) {
                Bitmap.createBitmap(scaledBitmap, (scaledBitmap.width - thumbnailSize) / 2, 0, thumbnailSize, thumbnailSize)
            } else {
                Bitmap.createBitmap(scaledBitmap, 0, (scaledBitmap.height - thumbnailSize) / 2, thumbnailSize, thumbnailSize)
            }
            scaledBitmap.recycle()
            cachedDrawable = BitmapDrawable(resources, bitmap)
        }
        return cachedDrawable ?: throw IllegalStateException("Required value was null.")
    }
}
