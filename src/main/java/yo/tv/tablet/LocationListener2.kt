/*
 * On action, takes the current location id and, on the main thread, looks up its landscape through
 * the shortcut manager and has the TV fragment select it.
 */
package yo.tv.tablet

import app.main.AppController
import app.core.SystemContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import yo.host.Host
import yo.tv.TvFragment

internal class LocationListener2(private val app: AppController) : Listener<Event> {

    override fun onEvent(e: Event?) {
        val model = app.model
        // A missing location id throws here, before anything is posted.
        val id = checkNotNull(model.location.id)
        SystemContext.instance.mainThreadDispatcher.post {
            val shortcut = Host.geti().shortcutManager.getLandscapeId(id)
            (app.fragment as TvFragment).selectLandscape(shortcut)
        }
    }

}
