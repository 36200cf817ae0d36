/*
 * Shifts the timestamps of recorded weather JSON so that replayed debug data looks current. Each
 * function copies the input into mutable maps, rewrites the time strings, and rebuilds nested
 * objects such as updateTime. It never edits the input JSON in place. Every time in one document
 * moves by a single offset, so the spacing between the times stays the same. Missing nested
 * objects make checkNotNull throw IllegalStateException.
 */
package yo.lib.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.time.DateUtil

object DebugWeatherUtil {
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, nowTime: Long): JsonObject {
        val result = json.toMutableMap()

        val originalObservationTime = JsonUtils.getString(JsonUtils.getJsonObject(json, "observationTime"), "value")
        val originalObservationTimeMs: Long = DateUtil.parseDateTime(originalObservationTime)
        val adjustment = nowTime - originalObservationTimeMs
    
        val originalDownloadTime = JsonUtils.getString(json, "downloadTime")
        val downloadTime: Long = DateUtil.parseDateTime(originalDownloadTime)
        val adjustedDownloadTime = downloadTime + adjustment
    
        JsonUtils.put(result, "downloadTime", DateUtil.formatDateTime(adjustedDownloadTime))

        val originalUpdateTime = JsonUtils.getString(JsonUtils.getJsonObject(json, "updateTime"), "value")
        val updateTime: Long = DateUtil.parseDateTime(originalUpdateTime)
        val adjustedUpdateTime: Long = updateTime + adjustment
    
        // A nested object must be copied, edited and wrapped in a new JsonObject, because
        // JsonObject is immutable. A put into result alone cannot change an inner field.
        val updateTimeResult = checkNotNull(JsonUtils.getJsonObject(json, "updateTime")).toMutableMap()
        JsonUtils.put(updateTimeResult, "value", DateUtil.formatDateTime(adjustedUpdateTime))
        result.put("updateTime", JsonObject(updateTimeResult))

        val observationTimeResult = checkNotNull(JsonUtils.getJsonObject(json, "observationTime")).toMutableMap()
        JsonUtils.put(observationTimeResult, "value", DateUtil.formatDateTime(originalObservationTimeMs + adjustment))
        result.put("observationTime", JsonObject(observationTimeResult))

        return JsonObject(result)
    }

    @JvmStatic
    fun adjustForecastDomStartTime(forecast: JsonObject?, localTimeZone: Float): JsonObject? {
        if (forecast == null) return null

        // f and ie are mutable copies of the forecast and of its intervals object, and the rebuilt
        // objects are put back into them.
        val f = forecast.toMutableMap()
        val e: JsonObject = checkNotNull(JsonUtils.getJsonObject(forecast, "intervals"))

        val ie: MutableMap<String, JsonElement> = e.toMutableMap()
        f.put("intervals", JsonObject(ie))
        val intervals: JsonArray = checkNotNull(JsonUtils.getJsonArray(e, "interval"))
        val intervalList: MutableList<JsonElement> = intervals.toMutableList()
        intervalList.clear()
        JsonUtils.put(ie, "interval", JsonArray(intervalList))

        val i = intervals.get(0) as JsonObject
        val timeMs = DateUtil.parseDateTime(JsonUtils.getString(i, "start"))
        val cityFirstDay = DateUtil.startOfDay(timeMs)
        val nowTime = DateUtil.nowAtGmtOffset(localTimeZone)
        val nowDay = DateUtil.startOfDay(nowTime)
        // Moves the day of the first interval onto the current local day
        val shift = nowDay - cityFirstDay - (localTimeZone * 3600000L).toLong()

        // Each interval is copied, its start and, when present, finish are shifted, and the copy
        // is appended to intervalList. The original intervals array is only read.
        for (i in 0..<intervals.size) {
            val interval = intervals.get(i) as JsonObject
            val start = JsonUtils.getString(interval, "start")
            val startMs = DateUtil.parseDateTime(start)
            val timePlus = startMs + shift
            val ui = interval.toMutableMap()
            val startTime = timePlus
            JsonUtils.put(ui, "start", DateUtil.formatDateTime(startTime))
            intervalList.add(JsonObject(ui))
            val finish = JsonUtils.getString(interval, "finish")
            if (finish != null) {
                val timePlus = DateUtil.parseDateTime(finish) + shift
                val finishTime = timePlus
                JsonUtils.put(ui, "finish", DateUtil.formatDateTime(finishTime))
            }
        }
        val downloadTime = DateUtil.parseDateTime(JsonUtils.getString(forecast, "downloadTime")) + shift
        JsonUtils.put(f, "downloadTime", DateUtil.formatDateTime(downloadTime))

        // The intervals object's own finish is shifted with the same offset as the intervals it
        // contains.
        val updateTime = DateUtil.parseDateTime(JsonUtils.getString(e, "finish")) + shift
        JsonUtils.put(ie, "finish", DateUtil.formatDateTime(updateTime))

        val updateTimeResult = JsonUtils.getString(JsonUtils.getJsonObject(forecast, "updateTime"), "value")
        val updateTime2 = DateUtil.parseDateTime(updateTimeResult) + shift
        var u = checkNotNull(JsonUtils.getJsonObject(forecast, "updateTime")).toMutableMap()
        JsonUtils.put(u, "value", DateUtil.formatDateTime(updateTime2))
        f.put("updateTime", JsonObject(u))

        val lastUpdateTimeResult = JsonUtils.getString(JsonUtils.getJsonObject(forecast, "lastUpdateTime"), "value")
        val lastUpdateTime2 = DateUtil.parseDateTime(lastUpdateTimeResult) + shift
        u = checkNotNull(JsonUtils.getJsonObject(forecast, "lastUpdateTime")).toMutableMap()
        JsonUtils.put(u, "value", DateUtil.formatDateTime(lastUpdateTime2))
        f.put("lastUpdateTime", JsonObject(u))

        val nextUpdateTimeResult = JsonUtils.getString(JsonUtils.getJsonObject(forecast, "nextUpdateTime"), "value")
        val nextUpdateTime2 = DateUtil.parseDateTime(nextUpdateTimeResult) + shift
        u = checkNotNull(JsonUtils.getJsonObject(forecast, "nextUpdateTime")).toMutableMap()
        JsonUtils.put(u, "value", DateUtil.formatDateTime(nextUpdateTime2))
        f.put("nextUpdateTime", JsonObject(u))
        return JsonObject(f)
    }
}
