/*
 * Callback for a requested cache record that passes the result on to the owner's task.
 */
package yo.lib.model.location.weather

import yo.lib.model.weather.cache.WeatherCacheRecord

class RetryRecordCallback internal constructor(private val owner: ForecastWeatherCacheRecordsTaskDoStartClosure) : WeatherCacheRecord.Callback {
    override fun run(cached: WeatherCacheRecord?) {
        // Forwards the record the cache returned, which may be null, to the task of the owning
        // start closure.
        owner.task.onLongtermRecordReady(cached)
    }
}
