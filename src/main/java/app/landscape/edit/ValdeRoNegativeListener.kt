/*
 * Negative-button listener whose click does nothing beyond closing the dialog.
 */
package app.landscape.edit

import android.content.DialogInterface

class ValdeRoNegativeListener internal constructor() : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
