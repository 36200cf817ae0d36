/*
 * Dialog click listener whose onClick ignores both the dialog and the button index.
 */
package yo.host.ui.landscape.card

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) = Unit
}
