/*
 * On any reload event, posts loadWeather(true) for the panel's location to the main-thread
 * dispatcher. The event's contents are never read.
 */
package yo.lib.gl.ui.weather

import app.core.SystemContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener

class WeatherStatePanelOnReloadActionClosure internal constructor(private val weatherPanel: WeatherStatePanel) : Listener<Event> {
    override fun onEvent(event: Event?) {
        SystemContext.instance.mainThreadDispatcher.post {
            weatherPanel.myMomentModel.location.weather.loadWeather(true)
        }
    }
}
