/*
 * Draws the mask over a mutable ARGB copy of the photo with DST_OUT, which keeps the photo's alpha
 * times one minus the mask's alpha.
 */
package common.graphics.mask

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * Cuts the photo with the landscape's mask as the stage does: where the mask is opaque (the
 * erased sky) the photo turns transparent, the rest (the land) stays.
 */
object PhotoMaskComposer {
    fun compose(info: LandscapeInfo?, photo: Bitmap, mask: Bitmap): Bitmap {
        val result = photo.copy(Bitmap.Config.ARGB_8888, true)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        // The mask is stretched over the whole result whatever its size, and filtered as it
        // scales.
        Canvas(result).drawBitmap(mask, null, Rect(0, 0, result.width, result.height), paint)
        return result
    }
}
