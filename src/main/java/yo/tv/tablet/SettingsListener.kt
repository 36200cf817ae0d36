/*
 * On action, posts a request to the main thread to open settings in the TvFragment's root
 * fragment; app.fragment must be a TvFragment.
 */
package yo.tv.tablet

import app.main.AppController
import app.core.SystemContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import yo.tv.TvFragment

internal class SettingsListener(private val app: AppController) : Listener<Event> {

    override fun onEvent(e: Event?) {
        SystemContext.instance.mainThreadDispatcher.post { (app.fragment as TvFragment).rootFragment.openSettings() }
    }

}
