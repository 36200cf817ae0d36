/*
 * Routes a cache lookup result into a cache-records task, asking the cache to fetch the record
 * when nothing is cached and passing any record found directly to the task.
 */
package yo.lib.model.location.weather

import yo.lib.model.weather.cache.WeatherCache
import yo.lib.model.weather.cache.WeatherCacheRecord

class ForecastWeatherCacheRecordsTaskDoStartClosure internal constructor(
    internal val task: ForecastWeather.CacheRecordsTask,
    private val cache: WeatherCache
) : WeatherCacheRecord.Callback {
    override fun run(cached: WeatherCacheRecord?) {
        if (cached == null) {
            // Nothing cached yet, so ask the cache to fetch the record
            cache.asyncRequestRecord(task.myRequest, RetryRecordCallback(this))
            return
        }
        // A cached record goes straight to the task without a request to the cache.
        task.onLongtermRecordReady(cached)
    }
}
