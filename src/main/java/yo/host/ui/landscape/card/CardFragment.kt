/*
 * Shows a landscape card as two stacked image views: a thumbnail layer and a full card layer.
 * Loading starts once the view has been created. A cached copy of the card image is tried first.
 * If it is missing, a thumbnail or a bundled native cover is shown, and the full photo is then
 * requested from LandscapeCardImageLoader. Bitmaps from either loader arrive through listeners
 * registered in onCreate and createContentView. Both layers are scaled to cover the thumbnail
 * view's bounds with a matrix.
 */
package yo.host.ui.landscape.card

import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.valdero.image.blur.ImageBlurrer
import app.ui.base.BaseFragment
import app.ui.landscape.cover.NativeLandscapeCovers
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import app.core.DebugLog
import app.core.DisplayInfo
import app.errors.ExceptionHandlers
import app.render.Vector2
import app.util.DensityUtils
import app.ui.text.ViewVisibilityKt.setVisibleOrGone
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rs.lib.mp.event.toListener
import yo.app.R
import yo.host.ratedialog.getSafely
import yo.host.ui.landscape.cardimage.GridSizer
import yo.host.ui.landscape.cardimage.LandscapeCardImageLoader
import yo.host.ui.landscape.thumbnail.BitmapThumbnailLoader
import yo.host.ui.landscape.holder.LandscapeViewItem
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView

/* 
 * Card fragment is a fragment that loads the very first image: blurred image from cache or thumbnail from web.
* */
class CardFragment : BaseFragment() {
    private var cardController = LandscapeCardImageLoader()
    /**
     * The GridSizer column count for the host activity is used as both the width and the height of
     * requested thumbnails.
     */
    private val cardHeight: Int by lazy {
        GridSizer.instance.getColumnCount(checkNotNull(activity))
    }

    private lateinit var landscapeCard: ImageView
    private lateinit var landscapeThumbnailCard: ImageView
    /**
     * Holds the bitmap currently shown on landscapeCard, so it can be recycled when a newer one
     * replaces it.
     */
    private var cardBitmap: Bitmap? = null
    /**
     * Set only when the cached image was found. It is never reset, so later card bitmaps are shown
     * directly rather than passed to ImageBlurrer.
     */
    private var blurred: Boolean = false
    private lateinit var thumbnailLoader: BitmapThumbnailLoader
    private lateinit var landscapeItem: LandscapeViewItem

    /**
     * Chooses a source by landscape id. Remote ids map to a local file URI, local and content ids
     * go straight to the thumbnail loader, and native ids use a cover URL. Any id matching none of
     * these leaves imageUrl null and throws.
     */
    private fun loadCard() {
        DebugLog.logDebug("CardFragment", "loadCard")
        val landscapeId = landscapeItem.landscapeId
        var imageUrl: String? = null
        when {
            LandscapeInfo.isRemote(landscapeId) -> {
                val pathToPhotoInCloud = PhotoLandscapeView.createFileDownloadUri(landscapeItem.landscapeId, "photo.jpg")
                val landscapeDir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeItem.landscapeId)
                val filename = Uri.parse(pathToPhotoInCloud).lastPathSegment
                val uri = Uri.fromFile(File(landscapeDir, filename))
                imageUrl = uri.toString()
            }
            LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId) -> {
                thumbnailLoader.load(landscapeItem)
                return
            }
            LandscapeInfo.isNative(landscapeId) -> {
                imageUrl = LandscapeCardImageLoader.getCoverUrl(landscapeItem)
            }
        }

        if (imageUrl == null) {
            throw IllegalStateException("Required value was null.")
        }

// Try the cached image first.
// If it is missing, load the thumbnail (or the native cover) and then the full image.
        GlobalScope.launch(
                ExceptionHandlers.handler + Dispatchers.Main) {
            // Runs on the main dispatcher, so the bitmap callbacks below touch views on the UI
            // thread. Only the Picasso fetch inside loadOfflineImage moves to IO.
            val bitmap = loadOfflineImage(imageUrl)
            if (bitmap != null) {
                blurred = true
                applyCardBitmap(bitmap)
            } else {
                if (!LandscapeInfo.isNative(landscapeId)) {
                    thumbnailLoader.load(landscapeItem)
                } else {
                    // Native landscapes show their bundled cover before the full photo is
                    // requested. For other ids, the thumbnail loader's onLoaded listener starts
                    // the full photo load.
                    loadNativeLandscapeCover(landscapeId)
// full image load
                    cardController.loadPhoto(landscapeItem)
                }

            }

        }

    }

    /**
     * Disposes both loaders before the base class releases content, so their listeners stop
     * delivering bitmaps.
     */
    override fun releaseContent() {
        thumbnailLoader.dispose(true)
        cardController.dispose()
        super.releaseContent()

    }

    /**
     * Requests the full photo again. The result reaches the card through bitmapSignal.
     */
    fun refreshCard() {
        cardController.loadPhoto(landscapeItem)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        thumbnailLoader = BitmapThumbnailLoader(checkNotNull(activity))
        thumbnailLoader.setThumbnailSize(Vector2(cardHeight.toFloat(), cardHeight.toFloat()))

        // These listeners read landscapeItem only when they fire. It is assigned later in
        // createContentView, and any load starts only after that.
        thumbnailLoader.onLoaded.add(toListener<Bitmap?> {
            DebugLog.logDebug("CardFragment", "BitmapThumbnailLoader.onLoaded")
            applyThumbnailBitmapWithTransformation(checkNotNull(it))
            cardController.loadPhoto(landscapeItem)
        })
        // When the loader reports a thumbnail as ready, loading is retried on the thumbnail view's
        // queue instead of inside the event callback.
        thumbnailLoader.thumbnailReadyEvent.add(toListener { landscapeThumbnailCard.post { thumbnailLoader.load(landscapeItem) } })
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView: View = inflater.inflate(yo.app.R.layout.card_fragment_layout, container, false)

        landscapeThumbnailCard = rootView.findViewById<View>(R.id.blurred_card) as ImageView
        landscapeCard = rootView.findViewById<View>(R.id.card) as ImageView
// Tablet fix.
        if (DisplayInfo.isTablet) {
            val targetHeight = DensityUtils.dpToPx(container?.context, 420)
            val cardLayoutParams = landscapeCard.layoutParams
            cardLayoutParams.height = targetHeight
            landscapeCard.layoutParams = cardLayoutParams
            val thumbnailCardLayoutParams = landscapeThumbnailCard.layoutParams
            thumbnailCardLayoutParams.height = targetHeight
            landscapeThumbnailCard.layoutParams = thumbnailCardLayoutParams
        }
        val arguments = checkNotNull(this.arguments)
        // Reads the key written by newInstance. A fragment created without that argument fails
        // here.
        landscapeItem = checkNotNull(arguments.getParcelable("item"))

        cardController.bitmapSignal.add(toListener<Bitmap?> {
            DebugLog.logDebug("CardFragment", "LandscapeCardImageLoader.onLoaded")
            applyCardBitmap(checkNotNull(it))
        })

        // Posting defers loadCard to the view's message queue instead of running it inside
        // createContentView.
        landscapeThumbnailCard.post { loadCard() }
        return rootView
    }

    private suspend fun loadNativeLandscapeCover(landscapeId: String) {
        val imageId = NativeLandscapeCovers.getCoverId(landscapeId)
        val coverUrl = "file:///android_asset/landscape/cover/$imageId.jpg"
        val bitmap = withContext(Dispatchers.IO) {
            // The synchronous Picasso get is kept on the IO dispatcher to avoid blocking the main
            // thread.
            Picasso.get().load(coverUrl).get()
        }
        applyThumbnailBitmapWithTransformation(bitmap)
    }

    /**
     * The new bitmap is installed before the old one is recycled, so the view never draws a
     * recycled bitmap.
     */
    private fun applyCardBitmap(bitmap: Bitmap) {
        val lastAppliedCardBitmap = cardBitmap
        cardBitmap = bitmap
        applyCardImageWithTransformation(bitmap)

        if (lastAppliedCardBitmap != null) {
            lastAppliedCardBitmap.recycle()
        }
        if (blurred) {
            setVisibleOrGone(landscapeCard, true)
        } else {
            val blurrer = ImageBlurrer(landscapeCard)

            blurrer.apply()
        }
    }

    /**
     * Scales the bitmap by the larger of the width and height ratios against the thumbnail view,
     * so the image covers it fully. It then shifts the image by the overflow. For example, a
     * 400x300 view and a 100x100 bitmap give scale max(4, 3) = 4. The result is 400x400, with a
     * vertical overflow of 100.
     */
    private fun applyCardImageWithTransformation(bitmap: Bitmap) {
        DebugLog.logDebug("CardFragment", "applyCardImageWithTransformation")
        landscapeCard.setImageBitmap(bitmap)
        val desiredWidth: Int = landscapeThumbnailCard.width
        val desiredHeight: Int = landscapeThumbnailCard.height
        val bitmapWidth: Int = bitmap.width
        val bitmapHeight: Int = bitmap.height
        var scale: Float = desiredWidth.toFloat() / bitmapWidth
        if (desiredHeight.toFloat() / bitmapHeight > scale) {
            scale = desiredHeight.toFloat() / bitmapHeight
        }
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        var realWidth: Float = (scale * bitmapWidth)
        var realHeight: Float = (scale * bitmapHeight)
        realWidth -= desiredWidth.toFloat()
        realHeight -= desiredHeight.toFloat()

/*
 * Native landscapes are aligned to the bottom, others are centered.
 * */
        if (LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            // With the example overflow of 100, native images shift up by the full 100 to show the
            // bottom. Other images shift up by 50 to stay centred.
            matrix.postTranslate((realWidth / 2f) * -1f, realHeight * -1f)
        } else {
            matrix.postTranslate((realWidth / 2f) * -1f, (realHeight / 2f) * -1f)
        }
        landscapeCard.scaleType = ImageView.ScaleType.MATRIX
        landscapeCard.imageMatrix = matrix
    }

    /**
     * Uses the same cover-and-align math as applyCardImageWithTransformation, applied to the
     * thumbnail layer.
     */
    private fun applyThumbnailBitmapWithTransformation(bitmap: Bitmap) {
        DebugLog.logDebug("CardFragment", "applyThumbnailBitmapWithTransformation")
        landscapeThumbnailCard.setImageBitmap(bitmap)
        val desiredWidth: Int = landscapeThumbnailCard.width
        val desiredHeight: Int = landscapeThumbnailCard.height
        val bitmapWidth: Int = bitmap.width
        val bitmapHeight: Int = bitmap.height
        var scale: Float = desiredWidth.toFloat() / bitmapWidth
        if (desiredHeight.toFloat() / bitmapHeight > scale) {
            scale = desiredHeight.toFloat() / bitmapHeight
        }
        val matrix = Matrix()
        matrix.setScale(scale, scale)
        var realWidth: Float = (scale * bitmapWidth)
        var realHeight: Float = (scale * bitmapHeight)
        realWidth -= desiredWidth.toFloat()
        realHeight -= desiredHeight.toFloat()

/*
 * Native landscapes are aligned to the bottom, others are centered.
 * */
        if (LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            matrix.postTranslate((realWidth / 2f) * -1f, realHeight * -1f)
        } else {
            matrix.postTranslate((realWidth / 2f) * -1f, (realHeight / 2f) * -1f)
        }
        landscapeThumbnailCard.scaleType = ImageView.ScaleType.MATRIX
        landscapeThumbnailCard.imageMatrix = matrix
    }

    private suspend fun loadOfflineImage(url: String): Bitmap? {
         return withContext(Dispatchers.IO) {
            // The offline network policy restricts Picasso to its caches. A null result sends
            // loadCard to the thumbnail or cover fallback.
            val creator = Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
            creator.getSafely()
        }

    }

    companion object {
        /**
         * Stores the item under the key that createContentView reads back.
         */
        fun newInstance(item: LandscapeViewItem): CardFragment {
            val fragment = CardFragment()
            val arguments = Bundle()
            arguments.putParcelable("item", item)
            fragment.arguments = arguments
            return fragment
        }
    }
}
