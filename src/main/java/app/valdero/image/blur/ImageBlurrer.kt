/*
 * Fades the view in over 300 ms; alpha is set to zero before the view turns visible, so it never
 * flashes at full opacity.
 */
package app.valdero.image.blur

import android.view.View
import android.widget.ImageView

/**
 * Brings in the sharp bitmap an ImageView shows over the blurred one beneath it: the view appears
 * and fades in from transparent.
 */
class ImageBlurrer(private val view: ImageView) {
    fun apply() {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).duration = DURATION
    }

    companion object {
        private const val DURATION = 300L
    }
}
