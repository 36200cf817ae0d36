/*
 * On each event, copies the weather manager's current state into a JSON map, converts it to
 * JsonUtil's node form and writes it into the writable options JSON.
 */
package yo.host.migration2

import app.jsonload.JsonUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.json.JsonUtils
import yo.lib.model.repository.Options
import yo.lib.model.weather.WeatherManager

// Stores the current weather state in the options under "weather"
class WeatherOptionsWriter internal constructor() : Listener<Event> {
    override fun onEvent(e: Event?) {
        val weatherJson = mutableMapOf<String, JsonElement>()
        WeatherManager.geti().writeJson(weatherJson)
        // The map is serialized to a string and parsed again, which turns the kotlinx JsonObject
        // into the node type that JsonUtil.putObject takes.
        val node = JsonUtil.parseJson(JsonUtils.serialize(JsonObject(weatherJson)))
        Options.getWrite().let {
            JsonUtil.putObject(it.json, "weather", node)
        }
    }
}
