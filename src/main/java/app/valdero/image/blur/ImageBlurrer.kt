package app.valdero.image.blur

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView

/**
 * Blurs the bitmap an ImageView shows: scaled down by FACTOR and back up with filtering.
 */
class ImageBlurrer(private val view: ImageView) {
    fun apply() {
        val bitmap = (view.drawable as? BitmapDrawable)?.bitmap ?: return
        val small = Bitmap.createScaledBitmap(bitmap, maxOf(1, bitmap.width / FACTOR), maxOf(1, bitmap.height / FACTOR), true)
        view.setImageBitmap(Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true))
        small.recycle()
    }

    companion object {
        private const val FACTOR = 8
    }
}
