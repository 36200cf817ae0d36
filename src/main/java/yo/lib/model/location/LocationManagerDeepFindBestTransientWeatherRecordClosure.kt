/*
 * Picks the weather record to use when the geo-location has moved on from the location in oldInfo.
 * It measures the distance from oldInfo's position to the current geo-location's location and
 * compares it with the manager's transient-weather radius. An updated record is used at once.
 * Otherwise deepFindBestTransientWeatherRecord is called again one visited index lower. The two
 * candidates are then ranked: updated first, then unexpired with a download time, then any record
 * with a download time. The result, possibly null, goes to callback.
 */
package yo.lib.model.location

import app.core.DebugLog
import rs.lib.core.ErrorLogger
import rs.lib.util.Geo
import yo.lib.model.weather.cache.WeatherCacheRecord

class LocationManagerDeepFindBestTransientWeatherRecordClosure(
    private val locationManager: LocationManager,
    private val oldInfo: LocationInfo,
    private val callback: WeatherCacheRecord.Callback,
    private val async: Boolean,
    private val requestId: String,
    private val visitedGeoLocationIndex: Int
) : WeatherCacheRecord.Callback {
    /**
     * A null record skips the updated shortcut, so only the deeper search or the final null can
     * answer.
     */
    override fun run(record: WeatherCacheRecord?) {

        val homeEarthPosition = oldInfo.earthPosition
        val geoLocationInfo = locationManager.geoLocationInfo
        val homeId = geoLocationInfo.locationId
        val myInfoCollection = LocationInfoCollection.geti()
        val homeLocationInfo = myInfoCollection.get(homeId)
        // Despite the names, the first position is oldInfo's and the second belongs to the
        // location that geoLocationInfo currently points to.
        val geoEarthPosition = homeLocationInfo.earthPosition
        val distance =
            Geo.distance(
                homeEarthPosition.latitude,
                homeEarthPosition.longitude,
                geoEarthPosition.latitude,
                geoEarthPosition.longitude
            )
        val transientWeatherRadiusMeters = locationManager.myTransientWeatherRadiusMeters
        // The comparison is strict, so a distance equal to the radius counts as outside, e.g. 5000
        // against 5000 gives null.
        val insideRadius = distance < transientWeatherRadiusMeters
        val updated = record != null && record.isUpdated
        if (DebugLog.fileLogEnabled) {
            DebugLog.logInfo(
                "old geo-location, " +
                    "name=${oldInfo.name}, " +
                    "id=${oldInfo.id}, " +
                    "distance=${distance / 1e3}, " +
                    "insideRadius=$insideRadius, " +
                    "expired=${if (record != null) record.isExpired else "null"}, " +
                    "updated=${if (record != null) updated else "null"}, " +
                    "home name=${homeLocationInfo.name}"
            )
        }
        // Too far away: the record is dropped without any deeper lookup.
        if (!insideRadius) {
            return callback.run(null)
        }
        if (updated) {
            return callback.run(record)
        }
        // Prefer an updated deeper record, then an unexpired one that has a download time
        locationManager.deepFindBestTransientWeatherRecord(
            async,
            requestId,
            visitedGeoLocationIndex - 1,
            object : WeatherCacheRecord.Callback {
                // Each level steps the visited index down by one and ranks its own record against
                // the best one found below it.
                override fun run(selectedRecord: WeatherCacheRecord?) {
                    if (selectedRecord != null && selectedRecord.isUpdated) {
                        return callback.run(selectedRecord)
                    }
                    // An unexpired record without a download time is logged as an error and then
                    // falls through to the next rule instead of being used.
                    if (record != null && !record.isExpired) {
                        if (record.getDownloadTime() != null) {
                            return callback.run(record)
                        } else {
                            ErrorLogger.logException(
                                IllegalStateException("record.getDownloadTime() is null")
                            )
                        }
                    }
                    if (selectedRecord != null && !selectedRecord.isExpired) {
                        if (selectedRecord.getDownloadTime() != null) {
                            return callback.run(selectedRecord)
                        } else {
                            ErrorLogger.logException(
                                IllegalStateException("record.getDownloadTime() is null")
                            )
                        }
                    }
                    // Only the outer record is used as a last resort. For example, no outer record
                    // and an expired deeper one gives null.
                    if (record != null && record.getDownloadTime() != null) {
                        callback.run(record)
                    } else {
                        callback.run(null)
                    }
                }
            })
    }
}
