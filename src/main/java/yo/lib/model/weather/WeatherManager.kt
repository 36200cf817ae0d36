/*
 * Keeps one shared record of which weather provider serves each request kind, tracks the weather
 * load tasks that are running, and owns the weather cache. Launched load tasks enter a pool and
 * signal onNewTask; when they finish they leave the pool and signal onWeatherTaskFinish unless
 * cancelled. Each download task is checked for a repeat download when it starts; when it finishes,
 * its json is validated, the cache is updated and its url is recorded or forgotten. Provider
 * changes mark the manager invalid and apply() then dispatches onProviderChange once. A provider
 * is picked from an explicit id, then from the first home providers, then from built-in defaults.
 */
package yo.lib.model.weather

import rs.lib.core.Debug2
import rs.lib.core.ErrorLogger
import rs.lib.core.Log2
import rs.lib.mp.RsThreadController
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.NewTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.text.TextUtil
import rs.lib.mp.text.UrlParams
import rs.lib.mp.time.DateUtil
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import yo.lib.model.weather.cache.WeatherCache
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

class WeatherManager private constructor() {
    /**
     * One successful download. url holds the request url without the no-cache marker and the citem
     * parameter, citem holds that parameter's value, and timestamp is taken from DateUtil.now() in
     * milliseconds.
     */
    class ServerRequestHistoryItem {
        var timestamp: Long = 0
        var url: String? = null
        var citem: String? = null
    }

    @JvmField
    var onProviderChange = Signal<Event>()

    var onNewTask = Signal<Event>()

    @JvmField
    var onWeatherTaskFinish = Signal<Event>()
    /**
     * Load tasks that have been launched but have not finished; findWeatherTask scans them in
     * launch order and returns the first match.
     */
    private val taskPool: MutableList<WeatherLoadTask> = ArrayList()
    /**
     * Null means no explicit choice, so resolveProviderId falls back to the first home provider or
     * the built-in default.
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    @get:JvmName("cacheGet") val cache: WeatherCache = WeatherCache()
    /**
     * Set by invalidate() and cleared by apply(), so several invalidate() calls followed by one
     * apply() produce a single onProviderChange dispatch.
     */
    private var isInvalid = false
    /**
     * Entries are added on successful downloads, removed when a download of the same url fails,
     * and pruned by age only when a download starts.
     */
    private val successfulServerRequestHistory = ArrayList<ServerRequestHistoryItem>()

    var firstHomeWeatherProviders: FirstHomeWeatherProviders? = null
        private set

    /**
     * When true, the first home providers are preferred over the built-in defaults
     * for requests that have no provider set.
     */
    @JvmField
    var firstHomeProviderIsDefault = true

    /**
     * Drops history items older than a minute and reports a repeated successful
     * request to the same url, unless the url is a manual one.
     */
    private fun checkDuplicateAutoDownload(taskUrl: String) {
        val citem = UrlParams.getParameter(taskUrl, "citem")
        // The no-cache marker and citem are removed so that two requests differing only in those
        // count as the same url.
        val url = TextUtil.stripNoCache(taskUrl)
        val urlWithoutCitem = TextUtil.removeQueryParam(url, "citem")
        val gmtNow = DateUtil.now()

        val iterator =  successfulServerRequestHistory.iterator();
        while (iterator.hasNext()) {
            val r = iterator.next()
        // 60 * 1000 ms is one minute; an entry stamped at 0 is kept at now = 60000 and dropped at
        // now = 60001.
        if (gmtNow - r.timestamp > 60 * 1000) {
            iterator.remove()
            continue
        }
        if (urlWithoutCitem == r.url && urlWithoutCitem.indexOf("manual") == -1) {
            val e = r
            ErrorLogger.ErrorLog.putValue("prev.timestamp", DateUtil.toDisplayString(e.timestamp))
            ErrorLogger.ErrorLog.putValue("prev.url", e.url)
            ErrorLogger.ErrorLog.putValue("prev.citem", e.citem)
            ErrorLogger.ErrorLog.putValue("url", urlWithoutCitem)
            ErrorLogger.ErrorLog.putValue("citem", citem)
            ErrorLogger.ErrorLog.putValue("gmtNow", DateUtil.toDisplayString(gmtNow))
            // The duplicate is only logged, so the download goes on; each matching entry logs a
            // separate report.
            ErrorLogger.ErrorLog.logException(IllegalStateException("WeatherManager duplicate successful requests within 1 minute"))
        }

        }
    }

    /**
     * Sanity check of the downloaded weather json.
     * Returns false when the json has no weather node.
     */
    private fun validateDownloadTaskInput(task: WeatherDownloadTask):Boolean {
        // Failed tasks pass so that handleWeatherDownloadTaskFinish still reaches the cache update
        // and the history cleanup.
        if (!task.isSuccess) {
            return true
        }
        var json = task.json ?: throw IllegalStateException("Required value was null.")
        val rootJson = json.jsonObject
        val jsonObject = JsonUtils.getObject(rootJson, "weather")
        if (jsonObject == null) {
            ErrorLogger.ErrorLog.putValue("json", rootJson.toString())
            ErrorLogger.ErrorLog.putValue("response.data", task.debugGetData())
            ErrorLogger.ErrorLog.putValue("url", task.url)
            val e = IllegalStateException("weather is null");
            // Debug builds throw here; other builds log and return false, so the caller skips the
            // cache update and the history.
            if (Debug2.isDebug) throw e
            ErrorLogger.ErrorLog.logException(e)
            return false
        }
        val url = task.url
        // In debug builds only, each forecast interval's cloud value and precipitation intensity
        // must be one of the listed words, or a RuntimeException naming the value and url is
        // thrown.
        if (Debug2.isDebug && "forecast" == task.request.requestId) {
            val list = JsonUtils.getArray(JsonUtils.getObject(jsonObject, "intervals"), "interval")
            if (list != null) {
                for (item in list) {
                    val interval = item as JsonObject
                    val clouds = JsonUtils.getObject(interval, "sky/clouds")
                    val value = JsonUtils.getString(clouds, "value")
                    if (value != null) {
                        when (value) {
                            "clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast" -> {
                            }
                            else -> throw RuntimeException("unexpected cloud value, value=\"$value\"\nurl=$url")
                        }
                    }
                    val precipitation = JsonUtils.getObject(interval, "sky/precipitation")
                    if (precipitation != null) {
                        val intensity = JsonUtils.getString(precipitation, "intensity")
                        if (intensity == null) continue
                        when (intensity) {
                            "unknown", "heavy", "regular", "light" -> {
                            }
                            else -> throw RuntimeException("unexpected intensity value, value=\"$intensity\"\nurl=$url")
                        }
                    }
                }
            }
        }
        return true
    }

    fun apply() {
        // Without a prior invalidate() this does nothing, so no onProviderChange is dispatched.
        if (!isInvalid) return
        isInvalid = false

        onProviderChange.dispatch(null)
    }

    fun createFirstHomeWeatherProviders(id: String?): FirstHomeWeatherProviders? {
        // Replaces any existing set and only marks the manager invalid; onProviderChange waits for
        // the next apply().
        firstHomeWeatherProviders = FirstHomeWeatherProviders(this, id)
        this.invalidate()
        return firstHomeWeatherProviders
    }

    fun findWeatherTask(locationId: String, requestId:String, providerId:String?): WeatherLoadTask? {
        RsThreadController.getInstance().assertThread()
        for (task in this.taskPool) {
            val request = task.request
            if (request.locationId != locationId || request.requestId != requestId) continue
            // A null providerId matches a task of any provider for the same location and request.
            if (providerId != null && providerId != request.providerId) continue
            return task
        }
        return null
    }

    fun getCache(): WeatherCache {
        RsThreadController.getInstance().assertThread()
        return this.cache
    }

    fun getDefaultProviderId(requestId: String): String {
        // Every other requestId, "nowcasting" included, gets the forecast default "yrno".
        if (requestId == "current") {
            return CURRENT_PROVIDER_DEFAULT
        }
        return FORECAST_PROVIDER_DEFAULT
    }

    fun getProviderId(requestId: String): String? {
        RsThreadController.getInstance().assertThread()
        if (requestId == "current") {
            return this.currentProviderId
        }
        if (requestId == "forecast") {
            return this.forecastProviderId
        }
        // Nowcasting has a fixed provider and cannot be set; any id other than these three throws.
        if (requestId == "nowcasting") {
            return "foreca-nowcasting"
        }
        throw IllegalArgumentException("Unexpected requestId=$requestId")
    }

    fun getProviderName(requestId: String, id:String?): String? {
        // An id with no known name falls back to the default's name, e.g. ("current", "abc") gives
        // "METAR" and ("forecast", null) gives "met.no".
        if (id != null) {
            val providerName = Companion.getProviderName(id)
            if (providerName != null) {
                return providerName
            }
        }
        return Companion.getProviderName(getDefaultProviderId(requestId))
    }



    fun handleWeatherDownloadTaskFinish(task: WeatherDownloadTask) {
        // Cancelled downloads touch neither the cache nor the history, and a failed validation
        // stops before both.
        if (task.isCancelled) {
            return
        }
        if (!validateDownloadTaskInput(task)) {
            return
        }
        // Reached for failed downloads too, since validation passes them.
        getCache().afterWeatherDownload(task)
        val taskUrl = task.url
        val citem = UrlParams.getParameter(taskUrl, "citem")
        val url = TextUtil.stripNoCache(taskUrl)
        val urlWithoutCitem = TextUtil.removeQueryParam(url, "citem")
        if (task.isSuccess) {
            val r = ServerRequestHistoryItem()
            r.timestamp = DateUtil.now()
            r.url = urlWithoutCitem
            r.citem = citem
            Log2.log("WeatherManager, add successful server request\ngmt=${DateUtil.toDisplayString(r.timestamp)}\nurl=${urlWithoutCitem}, citem=${citem}")
            this.successfulServerRequestHistory.add(r)
        }
        else if (task.error != null) {
            val iterator =  successfulServerRequestHistory.iterator();
            while (iterator.hasNext()) {
                val r = iterator.next()
                if (urlWithoutCitem == r.url) {
                    iterator.remove()
                }
            }
        }
    }

    fun handleWeatherDownloadTaskStart(task: WeatherDownloadTask) = checkDuplicateAutoDownload(task.url)

    fun handleWeatherTaskFinish(e:TaskEvent) {
        RsThreadController.getInstance().assertThread()
        val task = e.task as WeatherLoadTask
        // The task leaves the pool before the cancellation check, so cancelled tasks are removed
        // too but dispatch no signal.
        val index = this.taskPool.indexOf(task)
        if (index != -1) {
            this.taskPool.removeAt(index)
        } else {
            Log2.warn("WeatherManager.onWeatherTaskFinish(), index not found")
        }
        if (task.isCancelled) {
            return
        }
        if (task.error != null) {
            Log2.log("WeatherManager.onWeatherTaskFinish(), error...\n" + task.error)
        }
        this.onWeatherTaskFinish.dispatch(e)
    }

    fun handleWeatherTaskLaunch(task: WeatherLoadTask) {
        RsThreadController.getInstance().assertThread()
        this.taskPool.add(task)
        this.onNewTask.dispatch(NewTask(task))
    }

    fun invalidate() { this.isInvalid = true }

    fun isClientDictatesProvider(requestId:String): Boolean {
        var id = getProviderId(requestId)
        // The built-in defaults do not count; only an explicit id or, when allowed, a first home
        // provider makes this true.
        if (id == null && firstHomeProviderIsDefault) {
            val firstHomeProviders = this.firstHomeWeatherProviders
            if (firstHomeProviders != null) {
                id = firstHomeProviders.getProvider(requestId)
            }
        }
        return id != null
    }

    fun isLoading(locationId: String, requestId: String, providerId: String?): Boolean {
        RsThreadController.getInstance().assertThread()
        return findWeatherTask(locationId, requestId, providerId) != null
    }

    fun readJson(manifest: JsonObject?) {
        val jsonUtils = JsonUtils.INSTANCE
        var id = JsonUtils.getString(manifest, "currentProviderId")
        // Empty strings are stored as null, the same as no choice.
        if (id == "") {
            id = null
        }
        this.currentProviderId = id
        id = JsonUtils.getString(manifest, "forecastProviderId")
        if (id == "") {
            id = null
        }
        this.forecastProviderId = id
        // Replaced without invalidate(), so reading json dispatches no onProviderChange.
        firstHomeWeatherProviders = FirstHomeWeatherProviders.buildFromJson(this, JsonUtils.getObject(manifest, "firstHomeProviders"))
    }

    fun resolveDefaultProviderId(requestId: String): String {
        // E.g. for "forecast" with a first home provider "foreca", this gives "foreca" while the
        // flag is true and "yrno" when it is false.
        if (firstHomeProviderIsDefault) {
            val firstHomeProviders = this.firstHomeWeatherProviders
            if (firstHomeProviders != null) {
                val homeDefaultProviderId = firstHomeProviders.getProvider(requestId)
                if (homeDefaultProviderId != null) {
                    return homeDefaultProviderId
                }
            }
        }
        return this.getDefaultProviderId(requestId)
    }

    fun resolveProviderId(requestId: String): String {
        RsThreadController.getInstance().assertThread()
        val id = getProviderId(requestId)
        // An explicit id set through setProviderId or readJson wins over every default.
        return if (id != null) {
            id
        } else this.resolveDefaultProviderId(requestId)
    }

    /**
     * Set provider id.
     *
     * @param requestId content of weather, "current" or "forecast"
     * @param id weather provider id or null to client default
     */
    fun setProviderId(requestId: String, id: String?) {
        // An empty id is rejected before the thread check, while null resets to the client
        // default.
        if (id == "") {
            throw IllegalArgumentException("id cannot be an empty String")
        }
        RsThreadController.getInstance().assertThread()
        when (requestId) {
            "current" -> {
                // Setting the same id again returns early, so listeners are not told of a change.
                if (this.currentProviderId == id) return
                this.currentProviderId = id
                this.invalidate()
                this.apply()
            }
            "forecast" -> {
                if (this.forecastProviderId == id) return
                this.forecastProviderId = id
                this.invalidate()
                this.apply()
            }
            else -> {
                // "nowcasting" is rejected here even though getProviderId accepts it.
                throw IllegalArgumentException("Unexpected requestId=$requestId")
            }
        }
    }

    fun writeJson(writeTo: MutableMap<String, JsonElement>) {
        JsonUtils.setString(writeTo, "currentProviderId", this.currentProviderId)
        JsonUtils.setString(writeTo, "forecastProviderId", this.forecastProviderId)
        // With no first home providers the key is left out, and readJson then passes a missing
        // object to buildFromJson.
        val firstHomeWeatherProviders = this.firstHomeWeatherProviders ?: return
        val data = LinkedHashMap<String, JsonElement>()
        JsonUtils.setJson(writeTo, "firstHomeProviders", JsonObject(data))
        firstHomeWeatherProviders.writeJson(data)
    }


    /**
     * Changing the value dispatches onProviderChange at once through invalidate() and apply();
     * setting the same value does nothing.
     */
    var usaForecastProviderId: String = "nws"
        get() {
            RsThreadController.getInstance().assertThread()
            return field
        }
        set(value) {
            RsThreadController.getInstance().assertThread()
            if (field == value) {
                return
            }
            field = value
            this.invalidate()
            this.apply()
        }

    companion object {
        @JvmStatic
        fun getProviderName(id: String): String?
            /**
             * Returns null is no name was set
             */
                = ourProviderIdToName[id]

        @JvmStatic
        fun getShortProviderName(id: String): String? = ourProviderIdToShortName[id] ?: getProviderName(id)

        const val CURRENT_PROVIDER_DEFAULT = "metar"
        const val FORECAST_PROVIDER_DEFAULT = "yrno"

        @JvmField
        val CURRENT_PROVIDERS = arrayOf("metar", "foreca-nowcasting", "foreca", "yrno", "owm")
        @JvmField
        val DEBUG_FORECAST_PROVIDERS = arrayOf("yrno", "foreca", "owm")
        @JvmField
        val FORECAST_PROVIDERS = arrayOf("yrno", "foreca", "owm")
        const val MAX_AGE = "maxAge"

        /**
         * Created on first access; geti() returns this same object.
         */
        val instance: WeatherManager by lazy { WeatherManager() }
        private val ourProviderIdToName: HashMap<String, String> by lazy { HashMap<String, String>().apply {
            this["metar"] = "METAR"
            this["yrno"] = "met.no"
            this["owm"] = "Open Weather Map"
            this["nws"] = "National Weather Service"
            this["foreca"] = "Foreca"
            this["foreca-nowcasting"] = "Nowcasting"
        } }

        private val ourProviderIdToShortName: HashMap<String, String> by lazy { HashMap<String, String>().apply {
            this["owm"] = "OWM"
            this["nws"] = "NWS"
        } }

        @JvmStatic
        fun geti(): WeatherManager = WeatherManager.instance
    }
}
