/*
 * Holds a cached current-conditions snapshot for one location and request as a single
 * MomentWeather object. Reading JSON fills that object and marks the record loaded, and writing
 * hands the map to the same object.
 */
package yo.lib.model.weather.cache

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.core.ErrorLogger
import rs.lib.mp.json.JsonUtils

import yo.lib.model.weather.model.MomentWeather

class CurrentWeatherRecord(locationId: String, requestId: String, providerId: String?) : WeatherCacheRecord(locationId, requestId, providerId) {
    @JvmField
    var weather = MomentWeather()
    val updateTime: Long
        get() = weather.updateTime.value

    override fun createCopy(): WeatherCacheRecord {
        val clonedRecord = CurrentWeatherRecord(locationId, requestId, providerId)
        // The copy gets its own cloned MomentWeather rather than this record's object.
        clonedRecord.weather = weather.clone() as MomentWeather
        return clonedRecord
    }

    override fun doReadWeatherJson(jsonObject: JsonObject?) {
        if (jsonObject == null) {
            return
        }
        // A current snapshot is not expected to carry forecast intervals. When it does, the
        // request id and payload are logged with an exception, but reading still goes on and the
        // record is still marked loaded.
        if (jsonObject["intervals"] is JsonObject) {
            ErrorLogger.logParameter("requestId", requestId)
            ErrorLogger.logParameter("jsonWeather", JsonUtils.toJsonString(jsonObject))
            ErrorLogger.logException(IllegalStateException("Current weather includes intervals"))
        }

        sourceProviderId = JsonUtils.getString(JsonUtils.getObject(jsonObject, "provider"), "id")
        weather.readJson(jsonObject)
        isWeatherLoaded = true
    }

    override fun toString(): String {
        return super.toString() + ": location=" + locationId + ", request=" + requestId + ", provider=" + myProviderId + ", have = " + weather.have
    }

    override fun writeWeatherJson(map: MutableMap<String, JsonElement>) {
        weather.writeJson(map)
    }
}
