/*
 * Kotlin extension form of ViewVisibilityKt.setVisibleOrGone, called on the view itself.
 */
package app.common.util.view.ext

import android.view.View
import app.ui.text.ViewVisibilityKt

fun View.setVisibleOrGone(visible: Boolean) = ViewVisibilityKt.setVisibleOrGone(this, visible)
