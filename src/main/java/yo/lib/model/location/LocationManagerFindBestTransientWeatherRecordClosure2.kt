/*
 * Passes the received record, null or not, straight to the wrapped callback and does nothing else.
 */
package yo.lib.model.location

import yo.lib.model.weather.cache.WeatherCacheRecord

class LocationManagerFindBestTransientWeatherRecordClosure2(
    val callback: WeatherCacheRecord.Callback
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        callback.run(record)
    }
}
