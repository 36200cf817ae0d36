/*
 * Receives weather task progress events and does nothing with them.
 */
package yo.lib.gl.ui.weather

import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener

class WeatherStatePanelOnWeatherTaskProgressClosure internal constructor() : Listener<Event> {
    override fun onEvent(event: Event?) {}
}
