/*
 * On action, posts a weather refresh to the main thread and ignores the event itself.
 */
package yo.tv.tablet

import app.main.AppController
import app.core.SystemContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener

internal class ReloadListener(private val app: AppController) : Listener<Event> {

    override fun onEvent(e: Event?) {
        SystemContext.instance.mainThreadDispatcher.post { app.refreshWeather() }
    }

}
