/*
 * Lets any RequestCreator call getSafely as if it were a member, forwarding to PicassoKt and
 * returning a nullable bitmap.
 */
package yo.host.ratedialog

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator

fun RequestCreator.getSafely(): Bitmap? = PicassoKt.getSafely(this)
