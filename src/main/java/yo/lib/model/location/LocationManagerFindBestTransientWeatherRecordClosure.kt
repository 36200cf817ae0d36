/*
 * Logs the resolved record when file logging is on, then forwards it unchanged, null included, to
 * the wrapped callback.
 */
package yo.lib.model.location

import app.core.DebugLog
import yo.lib.model.weather.cache.WeatherCacheRecord

class LocationManagerFindBestTransientWeatherRecordClosure(
    val callback: WeatherCacheRecord.Callback
) : WeatherCacheRecord.Callback {
    override fun run(record: WeatherCacheRecord?) {
        if (DebugLog.fileLogEnabled) DebugLog.logInfo("resolved home, record...\n${record}")
        callback.run(record)
    }
}
