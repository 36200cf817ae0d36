/*
 * Caches a forecast for one location and request as a chain of time intervals parsed from JSON.
 * Both read entry points go through one parser. It takes the provider, link, url and update time
 * from the forecast object, and the interval array from the nowcasting object, or from the
 * forecast object when no nowcasting object is given. Kept intervals are linked in order, each
 * ending where the next begins. The record counts as loaded only when a full time range is found.
 * Interval objects come from a reusable cache, and writing produces the same layout the parser
 * reads.
 */
package yo.lib.model.weather.cache

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.core.ErrorLogger
import rs.lib.core.Log2
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.time.DateRange
import rs.lib.mp.time.DateUtil

import yo.lib.model.location.weather.WeatherInterval
import yo.lib.model.weather.WeatherUtil
import yo.lib.model.weather.model.part.WeatherLink
import yo.lib.model.yodata.YoDate
import yo.lib.model.yodata.YoValue

class ForecastWeatherRecord(locationId: String, requestId: String, providerId: String?) : WeatherCacheRecord(locationId, requestId, providerId) {

    /**
     * Forecast points.
     */
    var intervals: List<WeatherInterval> = ArrayList()

    /**
     * Parsed from the intervals object's "finish" and stays 0 until a read succeeds. The raw
     * string is kept in finishDateString for writing back.
     */
    var finish: Long = 0
    var link: WeatherLink? = null

    /**
     * Index of the next cached interval to hand out, so parsing can reuse WeatherInterval objects
     * held in myForecastIntervalCache.
     */
    private var myForecastPointCacheTail = 0
    private var myForecastIntervalCache: ArrayList<WeatherInterval> = ArrayList()
    private var myUpdateTime: YoDate? = null
    /**
     * Spans from the first kept interval's start to the last one's end, and is set only by a read
     * that fully succeeds.
     */
    private var timeRange: DateRange? = null
    private var finishDateString: String? = null
    var url: String? = null

    /**
     * Each interval is written as its start time plus its weather fields. Only the last element
     * also gets "finish", taken from the stored finish string, which is where the parser looks for
     * the last end.
     */
    private fun pointsToJsonList(list: MutableList<JsonElement>) {
        val count = intervals.size
        for (i in 0 until count) {
            val interval = intervals[i]
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtils.putString(map, "start", DateUtil.formatDateTime(interval.getStart()))
            interval.weather.writeJson(map)
            if (i == count - 1) {
                JsonUtils.putString(map, "finish", finishDateString)
            }
            list.add(JsonObject(map))
        }
    }

    /**
     * Returns early, keeping the earlier intervals, when forecastJson is null or no interval array
     * is found. A missing array still updates url, provider, link and update time.
     */
    private fun readWeatherJsonImpl(forecastJson: JsonObject?, nowcastingJson: JsonObject?) {
        if (forecastJson == null) {
            return
        }
        url = JsonUtils.getString(forecastJson, "url")
        val provider: JsonObject? = JsonUtils.getObject(forecastJson, "provider")
        sourceProviderId = JsonUtils.getString(provider, "id")
        val linkJson = JsonUtils.getObject(forecastJson, "link")
        val link = WeatherLink()
        link.readJson(linkJson)
        this.link = link

        val updateTime = YoDate()
        updateTime.reflectJson(JsonUtils.getObject(forecastJson, "updateTime"))
        myUpdateTime = updateTime

        // nowcasting
        val intervalsJson = JsonUtils.getObject(nowcastingJson, "intervals")
        val intervalArrayJson: JsonArray? = JsonUtils.getArray(intervalsJson, "interval")
        if (intervalArrayJson == null) {
            return
        }
        var prev: WeatherInterval? = null
        var j = 1
        val intervalsList: MutableList<WeatherInterval> = ArrayList()
        var i = 0
        val count = intervalArrayJson.size
        while (i < count) {
            val nodeJson = intervalArrayJson[i] as JsonObject
            var unknown = JsonUtils.getString(nodeJson, "unknown")
            if (unknown != null) {
                // intervals marked as unknown are skipped
                i++
                continue
            }
            // May return an object used by an earlier parse; its start and weather are read again
            // from this node.
            val interval = requestForecastIntervalFromNode(nodeJson)
            interval.requestId = requestId
            // Each interval gets the forecast's update time, or 0 when none was read.
            interval.updateTime = if (myUpdateTime != null) myUpdateTime!!.value else 0
            if (DateUtil.isZero(interval.getStart())) {
                // required arguments are not set
                i++
                continue
            }
            // Example: starts of 10:00 and 11:00 give the first interval an end of 11:00 and link
            // it to the second. A gap over one day is logged, but the interval is still kept.
            if (prev != null) {
                // more than one day between interval starts
                if (interval.getStart() - prev.getStart() > 86400000L) {
                    ErrorLogger.logException(IllegalStateException("unexpectedly long interval"))
                }
                prev.setEnd(interval.getStart())
                prev.next = interval
                j = 0
            }
            prev = interval
            intervalsList.add(interval)
            i++
        }
        if (intervalsList.isEmpty()) {
            return
        }
        // The list holds at least one kept interval here, so this index is safe.
        val first = intervalsList[0]
        // The last kept interval's end comes from "finish" on the array's final node, even when
        // that node was skipped.
        val lastIntervalJson = intervalArrayJson[intervalArrayJson.size - 1] as JsonObject
        if (prev != null) {
            prev.setEnd(DateUtil.parseDateTime(JsonUtils.getString(lastIntervalJson, "finish")))
        } else {
            prev = first
        }
        // The list is replaced before the range check. A read that fails the check still shows the
        // new intervals, while isWeatherLoaded is left as it was.
        intervals = intervalsList
        if (DateUtil.isZero(first.getStart()) || DateUtil.isZero(prev.getEnd())) {
            Log2.log("ForecastWeather.update(), start or end time is missing")
            return
        }

        timeRange = DateRange(first.getStart(), prev.getEnd())
        finishDateString = JsonUtils.getString(intervalsJson, "finish")
        finish = DateUtil.parseDateTime(finishDateString)
        isWeatherLoaded = true
    }

    /**
     * Returns the cached interval at the tail and moves the tail forward. Past the end of the
     * cache, a new interval is created and kept for later reuse. A reused interval has next
     * cleared so links from an earlier chain are dropped.
     */
    private fun requestForecastInterval(): WeatherInterval {
        var interval: WeatherInterval
        if (myForecastPointCacheTail < myForecastIntervalCache.size) {
            interval = myForecastIntervalCache[myForecastPointCacheTail]
            interval.next = null
        } else {
            interval = WeatherInterval()
            myForecastIntervalCache.add(interval)
        }
        myForecastPointCacheTail++
        return interval
    }


    /**
     * Reads an interval node ("start", weather and "sky/precipitation") into a cached interval.
     */
    private fun requestForecastIntervalFromNode(nodeJson: JsonObject): WeatherInterval {
        val interval = requestForecastInterval()
        val start = JsonUtils.getString(nodeJson, "start")
        // A missing start aborts the whole read and puts the node's JSON in the message. An
        // unknown marker or a zero start only skips the node.
        if (start == null) {
            throw RuntimeException("start missing, n...\n" + JsonUtils.toJsonString(nodeJson))
        }
        interval.setStart(DateUtil.parseDateTime(start))
        interval.weather.readJson(nodeJson)
        // normalize precipitation
        val precipitationJson = JsonUtils.getObject(nodeJson, "sky/precipitation")
        // A numeric precipitation amount becomes the rate, and it also sets the intensity if the
        // weather JSON left none. If the amount parses to NaN, both stay as they were read.
        if (precipitationJson != null) {
            val precipitation = interval.weather.sky.precipitation
            var amountJson = JsonUtils.getObject(precipitationJson, "amount")
            if (amountJson != null) {
                var value = JsonUtils.getString(amountJson, "value")
                if (value != null) {
                    var rainRate = JsonUtils.getFloat(amountJson, "value")
                    if (!java.lang.Float.isNaN(rainRate)) {
                        if (precipitation.intensity == null) {
                            // derive the intensity from the rain rate when it is missing
                            precipitation.intensity = WeatherUtil.mapRainRateToIntensity(rainRate)
                        }
                        precipitation.rate = rainRate
                    }
                }
            }
        }
        interval.weather.apply()
        return interval
    }

    /**
     * The interval and cache lists are new lists that hold the same interval objects, and link and
     * update time are shared. Only timeRange is rebuilt as a new DateRange.
     */
    override fun createCopy(): WeatherCacheRecord {
        val clonedRecord = ForecastWeatherRecord(locationId, requestId, providerId)
        val other = this
        clonedRecord.intervals = ArrayList(other.intervals)
        clonedRecord.providerId = other.providerId
        clonedRecord.sourceProviderId = other.sourceProviderId
        clonedRecord.link = other.link
        clonedRecord.myUpdateTime = other.myUpdateTime
        clonedRecord.finish = other.finish
        var t = other.timeRange
        if (t != null) {
            clonedRecord.timeRange = DateRange(t.start, t.end)
        }
        clonedRecord.myForecastPointCacheTail = other.myForecastPointCacheTail
        clonedRecord.myForecastIntervalCache = ArrayList(other.myForecastIntervalCache)
        clonedRecord.finishDateString = other.finishDateString
        clonedRecord.url = other.url
        return clonedRecord
    }

    override fun doReadWeatherJson(jsonObject: JsonObject?) {
        readForecastJson(jsonObject)
    }

    val updateTime: Long
        get() = if (myUpdateTime != null) myUpdateTime!!.value else 0

    fun readForecastJson(forecastJson: JsonObject?) {
        // Passes one object for both roles, so the intervals are read from forecastJson itself.
        readWeatherJsonImpl(forecastJson, forecastJson)
    }

    fun readNowcastingJson(forecastJson: JsonObject?, nowcastingJson: JsonObject?) {
        // A null nowcasting object falls back to the forecast object.
        readWeatherJsonImpl(forecastJson, nowcastingJson ?: forecastJson)
    }

    override fun toString(): String {
        return super.toString() + ": location=" + locationId + ", request=" + requestId + ", provider=" + myProviderId + ", hasWeather=" + !intervals.isEmpty()
    }

    override fun writeWeatherJson(map: MutableMap<String, JsonElement>) {
        // Writes provider, link, update time, format, intervals and url in the layout
        // readWeatherJsonImpl reads back. Link and updateTime are left out when absent.
        val providerJson = YoValue(providerId, "id").toJsonObject()
        JsonUtils.put(map, "provider", providerJson)

        if (link != null) {
            JsonUtils.put(map, "link", link!!.toJsonObject())
        }

        if (myUpdateTime != null) {
            JsonUtils.put(map, "updateTime", myUpdateTime?.toJsonObject())
        }

        JsonUtils.putString(map, "format", "intervals")

        val intervalsList = ArrayList<JsonElement>()
        pointsToJsonList(intervalsList)
        val intervalsMap = LinkedHashMap<String, JsonElement>()
        JsonUtils.put(intervalsMap, "interval", JsonArray(intervalsList))
        JsonUtils.putString(intervalsMap, "finish", finishDateString)
        JsonUtils.put(map, "intervals", JsonObject(intervalsMap))
        JsonUtils.putString(map, "url", url)
    }
}
