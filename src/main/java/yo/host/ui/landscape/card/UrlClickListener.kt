/*
 * Function-typed view click handler that opens its one fixed URL through DeviceUtils on any click.
 */
package yo.host.ui.landscape.card

import android.view.View
import app.util.DeviceUtils

internal class UrlClickListener(private val url: String) : (View) -> Unit {

    override fun invoke(it: View) {
        DeviceUtils.openUrl(url)
    }
}
