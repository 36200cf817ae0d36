package yo.lib.model.weather.cache

import app.core.ErrorCodec
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.core.ErrorLogger
import rs.lib.core.RsError
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.time.DateUtil

/**
 * Server response cache.
 * Response can be incomplete due to server limits\network errors.
 * Keeps data shared by local and remote weather:
 * - error
 * - expire age
 * - json
 * - download time
 */
abstract class WeatherCacheRecord(var locationId: String, var requestId: String,
        providerId: String?) : Cloneable {

    @JvmField
    var error: RsError? = null

    /**
     * Seconds that HTTP server says this response is not expired
     * and to retry download after it.
     */
    @JvmField
    var expireAgeSec = 0

    @JvmField
    var isWeatherLoaded = false

    var sourceProviderId: String? = null

    @JvmField
    var stationId: String? = null

    @JvmField
    var isSavePending = false

    /**
     * Time when download was finished.
     */
    private var downloadTime: String? = null

    /**
     * Time when download was successful.
     */
    private var successfulDownloadTime: String? = null
    protected var myProviderId = DEFAULT_PROVIDER_ID

    init {
        myProviderId = if (providerId == null) DEFAULT_PROVIDER_ID else providerId
    }

    var providerId: String?
        @JvmName("providerIdGet") get() = getProviderId()
        @JvmName("providerIdSet") set(value) = setProviderId(value)


    /**
     * Keeps a stored time that lies no more than one second ahead of the clock, and a null, empty
     * or unparsable-to-zero value, as given. A later time is replaced with the current time and
     * logged, so a skewed clock cannot push the next download into the future.
     */
    private fun correctDownloadTime(v: String?): String? {
        val now = DateUtil.now()
        val correctedTime: String
        val downloadTime: Long = if (v == null || v== "") 0L else DateUtil.parseDateTime(v)

        if (downloadTime == 0L || downloadTime <= (now + 1000)) {
            return v
        }
        correctedTime = DateUtil.formatDateTime(now)
        ErrorLogger.ErrorLog.logValue("gmt", DateUtil.formatDateTime(now))
        ErrorLogger.ErrorLog.logValue("downloadTime", DateUtil.formatDateTime(downloadTime))
        ErrorLogger.ErrorLog.logValue("downloadTimeString", v)
        ErrorLogger.ErrorLog.logValue("correctedTime", correctedTime)
        ErrorLogger.ErrorLog.logException(IllegalStateException("WeatherCacheRecord.correctDownloadTime(). Download time is in the future"))
        return correctedTime
    }

    /**
     * Creates object's copy.
     */
    protected abstract fun createCopy(): WeatherCacheRecord
    /**
     * Copies only the state shared by all records; subclass fields are carried by createCopy().
     * Times go through the setters, so a copied future time is corrected again. The error
     * reference is shared, not copied.
     */
    public override fun clone(): Any {
        val o = createCopy()
        o.setDownloadTime(downloadTime)
        o.setSuccessfulDownloadTime(successfulDownloadTime)
        o.expireAgeSec = expireAgeSec
        o.error = error
        o.stationId = stationId
        o.isWeatherLoaded = isWeatherLoaded
        return o
    }

    fun getDownloadTime(): String? {
        return downloadTime
    }

    /**
     * Time when data download was finished.
     *
     * @param downloadTime in string form
     */
    private fun setDownloadTime(downloadTime: String?) {
        this.downloadTime = correctDownloadTime(downloadTime)
    }

    /**
     * Time when data download was finished.
     *
     * @param millis date in millis
     */
    fun setDownloadTime(millis: Long) {
        setDownloadTime(downloadTimeToString(millis))
    }

    fun getDownloadTimeAsDate(): Long {
        // An absent or empty time reads as zero, which callers treat as "never downloaded".
        return if (downloadTime == null || downloadTime== "") 0 else DateUtil.parseDateTime(downloadTime!!)
    }

    /**
     * Time when data was downloaded successfully.
     *
     * @param downloadTime in string form
     */
    private fun setSuccessfulDownloadTime(downloadTime: String?) {
        successfulDownloadTime = correctDownloadTime(downloadTime)
    }

    /**
     * Time when data was downloaded successfully.
     *
     * @param millis date
     */
    fun setSuccessfulDownloadTime(millis: Long) {
        setSuccessfulDownloadTime(downloadTimeToString(millis))
    }

    private val successfulDownloadTimeAsDate: Long
        private get() = if (successfulDownloadTime == null || successfulDownloadTime== "") {
            0
        } else DateUtil.parseDateTime(successfulDownloadTime!!)

    fun setProviderId(valueProviderId: String?) {
        myProviderId = if (valueProviderId == null) DEFAULT_PROVIDER_ID else valueProviderId
    }

    /**
     * Returns null in case providerId is ""
     */
    fun getProviderId(): String? {
        // The empty default provider id is reported as null, so null passed to the constructor or
        // setProviderId() round-trips as null.
        return if (myProviderId== "") null else myProviderId
    }

    /**
     * Has general logic - read own data, that are being save/load by this class.
     * Calls doReadWeatherJson() to read weather data.
     */
    fun readJson(json: JsonObject?) {
        // An empty string is passed as the default, so a missing key yields "" rather than null;
        // the null branch is reached only if JsonUtils returns null despite the default.
        val locationId = JsonUtils.getStringOr(json, "locationId", "")
        if (locationId != null) {
            this.locationId = locationId
        } else {
            ErrorLogger.ErrorLog.logException(IllegalStateException("locationId missing in weatherJson"))
            return
        }
        val requestId = JsonUtils.getStringOr(json, "requestId", "")
        if (requestId != null) {
            this.requestId = requestId
        } else {
            ErrorLogger.ErrorLog.logException(IllegalStateException("requestId missing in weatherJson"))
            return
        }
        val current = "current" == requestId
        // Only "current", "forecast" and "nowcasting" are accepted; on any other id reading stops
        // after locationId and requestId were already assigned.
        if (!current && this.requestId != "forecast" && this.requestId != "nowcasting") {
            ErrorLogger.ErrorLog.logValue("requestId", this.requestId)
            ErrorLogger.ErrorLog.logException(IllegalStateException("unexpected requestId"))
            return
        }
        val weatherJson = JsonUtils.getObject(json, KEY_WEATHER)
        // The loaded flag follows the presence of the weather object, so writeJson() omits the
        // weather block again for a record that was read without one.
        isWeatherLoaded = weatherJson != null
        if (weatherJson != null) {
            doReadWeatherJson(weatherJson)
        }
        // Both times pass through correctDownloadTime(), so a stored future time is clamped to now
        // on load.
        setSuccessfulDownloadTime(JsonUtils.getString(json, KEY_SUCCESSFUL_DOWNLOAD_TIME))
        setDownloadTime(JsonUtils.getString(json, KEY_DOWNLOAD_TIME))
        // A missing expire age reads as 0, which gives a next download 65 seconds after the
        // successful one.
        expireAgeSec = JsonUtils.getInt(json, KEY_EXPIRE_AGE_SEC, 0)
        val errorJson = JsonUtils.getObject(json, KEY_ERROR)
        // An existing error is kept when the JSON has none; it is only overwritten, never cleared
        // here.
        if (errorJson != null) {
            error = ErrorCodec.instance.fromJson(errorJson)
        }
        stationId =
            JsonUtils.getString(json, KEY_STATION_ID)
    }

    /**
     * Read wrapped weather data.
     */
    fun readWeatherJson(json: JsonObject?) {
        doReadWeatherJson(json)
    }

    /**
     * Implemented in derivatives.
     */
    protected abstract fun doReadWeatherJson(obj: JsonObject?)
    fun toJson(): JsonObject {
        val map: MutableMap<String, JsonElement> = LinkedHashMap()
        writeJson(map)
        return JsonObject(map)
    }

    /**
     * Writes this record, readJson() restores it.
     */
    private fun writeJson(map: MutableMap<String, JsonElement>) {
        if (isWeatherLoaded) {
            val weatherMap = LinkedHashMap<String, JsonElement>()
            writeWeatherJson(weatherMap)
            map.put(KEY_WEATHER, JsonObject(weatherMap))
        }
        writeMeta(map)
    }

    /**
     * Implemented in derivatives.
     *
     * @param map map to write json to
     */
    abstract fun writeWeatherJson(map: MutableMap<String, JsonElement>)
    private fun writeMeta(map: MutableMap<String, JsonElement>) {
        JsonUtils.put(map, KEY_LOCATION_ID, locationId)
        JsonUtils.put(map, KEY_REQUEST_ID, requestId)
        JsonUtils.put(map, KEY_SUCCESSFUL_DOWNLOAD_TIME, successfulDownloadTime)
        JsonUtils.put(map, KEY_DOWNLOAD_TIME, downloadTime)
        JsonUtils.put(map, KEY_EXPIRE_AGE_SEC, expireAgeSec)
        if (error != null) {
            val errorJson = LinkedHashMap<String, JsonElement>()
            ErrorCodec.instance.writeTo(error!!, errorJson)
            map.put(KEY_ERROR, JsonObject(errorJson))
        }
        JsonUtils.put(map, KEY_STATION_ID, stationId)
    }

    /**
     * Seconds to wait after the successful download before the next one.
     */
    val nextDownloadIntervalSec: Long
        get() {
            val age = expireAgeSec.toLong()
            // -1 means no usable expire age and selects the 1800-second default. Otherwise the cap
            // is added, e.g. 600 + 65 = 665 seconds.
            return if (age == -1L) {
                DEFAULT_DOWNLOAD_INTERVAL_SEC.toLong()
            } else age + HTTP_CACHE_CAP_SEC
        }

    /**
     * Tells if cache is up to date.
     * Based on the successful download time and expireAgeSec.
     */
    val isUpdated: Boolean
        get() {
            val next = nextDownloadGmt
            // Zero means no successful download, so the cache is never up to date without one.
            if (DateUtil.isZero(next)) {
                return false
            }
            return DateUtil.now() <= next
        }

    /**
     * Calculate next download time based on the successful download time and HTTP expire age.
     */
    val nextDownloadGmt: Long
        get() {
            if (successfulDownloadTime == null) return 0
            // Unlike the other readers, an empty string is not treated as absent here. Example:
            // successful time plus 665 s gives next = time + 665000 ms.
            return DateUtil.parseDateTime(successfulDownloadTime!!) + nextDownloadIntervalSec * 1000
        }

    /**
     * Considered expired when the last successful download is too old.
     */
    val isExpired: Boolean
        get() {
            val now = DateUtil.now()
            val successfulTime = successfulDownloadTimeAsDate
            // Without a successful download the record always counts as expired.
            if (successfulTime == 0L) return true
            val ageMs = now - successfulTime
            var expectedAgeMs: Long = 0
            // Only "current" and "forecast" have age limits; a "nowcasting" record, which
            // readJson() accepts, throws here.
            expectedAgeMs = when (requestId) {
                "current" -> CURRENT_WEATHER_AGE_EXPIRED_MS
                "forecast" -> FORECAST_WEATHER_AGE_EXPIRED_MS
                else -> throw IllegalStateException("Unexpected requestId=$requestId")
            }
            return ageMs > expectedAgeMs
        }

    companion object {
        private const val DEFAULT_DOWNLOAD_INTERVAL_SEC = 1800

        /**
         * Added to the HTTP expire age when the next download time is calculated.
         */
        private const val HTTP_CACHE_CAP_SEC = 65
        protected const val KEY_WEATHER = "weatherModel"
        private const val KEY_EXPIRE_AGE_SEC = "expireAgeSec"
        private const val KEY_DOWNLOAD_TIME = "downloadTime"
        private const val KEY_ERROR = "error"
        private const val KEY_STATION_ID = "stationId"
        private const val KEY_LOCATION_ID = "locationId"
        private const val KEY_REQUEST_ID = "requestId"
        private const val KEY_SUCCESSFUL_DOWNLOAD_TIME = "successfulDownloadTime"

        private const val DEFAULT_LOCATION_ID = ""
        private const val DEFAULT_REQUEST_ID = ""

        private const val DEFAULT_PROVIDER_ID: String = ""

        /**
         * One hour for current weather and eight hours for forecast, in milliseconds.
         */
        private const val CURRENT_WEATHER_AGE_EXPIRED_MS: Long = 3600000L

        private const val FORECAST_WEATHER_AGE_EXPIRED_MS: Long = 28800000L
        fun clone(element: WeatherCacheRecord?): WeatherCacheRecord? {
            return if (element == null) null else element.clone() as WeatherCacheRecord
        }

        /**
         * Formats the download time.
         */
        @JvmStatic
        fun downloadTimeToString(time: Long): String {
            return DateUtil.formatDateTime(time)
        }
    }

    interface Callback {
        fun run(record: WeatherCacheRecord?)
    }
}
