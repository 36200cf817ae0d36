/*
 * Cancel listener shared as one instance; cancelling the dialog does nothing beyond the default
 * dismissal.
 */
package app.landscape.edit

import android.content.DialogInterface

internal class ValdeRoCancelListener private constructor() : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
    }

    companion object {

        val instance: ValdeRoCancelListener = ValdeRoCancelListener()
    }
}
