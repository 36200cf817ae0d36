/*
 * Keeps an in-memory cache of weather records keyed by location, request kind and provider, fills
 * it from download results, and writes pending records to JSON files under the app cache
 * directory. Downloads enter through afterWeatherDownload, which routes to the success or error
 * handler. Those handlers update records, mark them save-pending, invalidate a main-thread
 * Notifier and dispatch onWeatherChange. The notifier's action purges expired records at most once
 * a day and then starts a SaveTask. A save requested during a running save sets a flag, and the
 * finish listener starts one follow-up save.
 */
package yo.lib.model.weather.cache

import android.content.Context
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import app.eventloop.Notifier
import rs.lib.core.ErrorLogger
import rs.lib.core.Log2
import rs.lib.mp.Threads
import rs.lib.core.AppContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.event.Signal
import rs.lib.mp.file.TaskFactory
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.time.DateUtil
import yo.lib.model.location.LocationUtil
import yo.lib.model.weather.WeatherDownloadTask
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUpdater
import java.io.File

class WeatherCache {
    /**
     * Wall-clock milliseconds of the last purge; it starts at 0, so the first purge check always
     * runs.
     */
    private var lastPurgeGmt: Long = 0
    /**
     * Set when save() is called while a SaveTask runs; the finish listener consumes it, so many
     * calls during one save collapse into a single follow-up save.
     */
    private var isSavePending = false
    /**
     * Non-null exactly while a save is in progress; save() and onSaveTaskFinish are the only
     * writers.
     */
    private var runningSaveTask: Task2? = null

    var onWeatherChange: Signal<Event> = Signal()
    @JvmField
    var onSaveTaskLaunch: Signal<Event> = Signal()

    /**
     * Keyed by createCacheKey; insertion order fixes the order in which purge and
     * findRecordsToSave walk the records.
     */
    private val recordMap = LinkedHashMap<String, WeatherCacheRecord>()

    private val onValidate: Runnable = Runnable {
        purgeRecords()
        save()
    }

    /**
     * Callers invalidate this instead of saving directly, so purge and save run through onValidate
     * on the main thread.
     */
    private val validateAction = Notifier(onValidate, "WeatherCache.validate", Threads.mainThread())

    /**
     * Chains saves: when a task finishes, a new SaveTask starts if more saves were requested
     * meanwhile, otherwise the cache is marked idle.
     */
    private val onSaveTaskFinish = object : Listener<Event> {
        override fun onEvent(event: Event) {
            Log2.trace("WeatherCache.onSaveTaskFinish()")
            // Detaching from the finished task before replacing runningSaveTask keeps the listener
            // attached only to the current task.
            runningSaveTask?.onFinishSignal?.remove2(this)

            if (this@WeatherCache.isSavePending) {
                this@WeatherCache.isSavePending = false
                this@WeatherCache.log("restarting save task ...")
                val task = SaveTask(findRecordsToSave())
                task.name = "myRunningSaveTask"
                task.onFinishSignal.add2(this)
                task.start()
                runningSaveTask = task
            } else {
                runningSaveTask = null
            }
        }
    }

    /**
     * Clears each collected record's flag, so one change is written by one task; a record flagged
     * again later goes into the next save.
     */
    private fun findRecordsToSave(): List<WeatherCacheRecord> {
        val result = ArrayList<WeatherCacheRecord>(recordMap.size)
        for (record in recordMap.values) {
            if (!record.isSavePending) continue
            result.add(record)
            record.isSavePending = false
        }
        log("findRecordsToSave: total=${recordMap.size}, updated=${result.size}")
        return result
    }

    private fun log(message: String) {
        Log2.debug(LOG_TAG, message)
    }

    /**
     * Stores the error on the cached record, creating one if needed, so failures are persisted and
     * still announced to listeners.
     */
    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val request = task.request
        val error = task.error
        val now = DateUtil.now()
        val record = getRecord(request, true)
        if (record != null) {
            record.error = error
            record.setDownloadTime(now)
            record.stationId = request.stationId
            record.isSavePending = true
        }
        validateAction.invalidate()
        // The event uses the requested provider id, while the success path reports the id the
        // server returned.
        val e = WeatherChangeEvent(request.locationId, request.requestId, request.providerId)
        onWeatherChange.dispatch(e)
    }

    private fun onWeatherDownloadSuccess(task: WeatherDownloadTask) {
        val request = task.request
        // The success path requires a JSON object; a missing one throws IllegalStateException
        // here.
        val json = checkNotNull(task.json?.jsonObject)

        val requestId = request.requestId
        val locationId = request.locationId
        val weather = json["weather"] as? JsonObject
        val resolvedProviderId = request.resolveServerProviderId()
        val normalizedLocationId = LocationUtil.normalizeIdNotNull(request.locationId)
        // Provider id comes from weather.provider.id in the response; if it is missing, the
        // request is attached to the error log and the call throws before anything is cached.
        val serverProviderId = JsonUtils.findString(JsonUtils.findObject(weather, "provider"), "id")
        if (serverProviderId == null) {
            ErrorLogger.setProperty("request", request.toString())
            throw IllegalStateException("serverProviderId is null")
        }

        // A "current" response may also carry a "nowcasting" object, which becomes a second record
        // stored under requestId "nowcasting" with the same provider.
        if (requestId == "current") {
            val record = CurrentWeatherRecord(
                normalizedLocationId,
                requestId,
                resolvedProviderId
            )
            record.readWeatherJson(weather)
            updateCache(request, json, record)
            val nowcasting = JsonUtils.findObject(json, "nowcasting")
            if (nowcasting != null) {
                val r = WeatherRequest(locationId, "nowcasting")
                r.providerId = request.providerId
                val nowcastingRecord = ForecastWeatherRecord(
                    normalizedLocationId,
                    "nowcasting",
                    resolvedProviderId
                )
                nowcastingRecord.readNowcastingJson(weather, nowcasting)
                updateCache(r, json, nowcastingRecord)
            }
        } else if (requestId == "forecast") {
            val record = ForecastWeatherRecord(
                normalizedLocationId,
                requestId,
                resolvedProviderId
            )
            record.readForecastJson(weather)
            val gmt = record.updateTime
            val now = DateUtil.now()
            // 48 hours is 172,800,000 ms; a stale forecast only logs a warning and is still
            // cached.
            if (now - gmt > 1000L * 3600L * 48) {
                Log2.warning("ForecastWeatherRecord update time is older than 2 days, updateTime=$gmt, gmt=$now")
            }
            updateCache(request, json, record)
        } else {
            // Unknown request ids throw before invalidate and dispatch, so nothing is saved or
            // announced.
            throw IllegalArgumentException("Unknown request type $requestId")
        }
        validateAction.invalidate()
        val e = WeatherChangeEvent(locationId, requestId, serverProviderId)
        onWeatherChange.dispatch(e)
    }

    /**
     * Removes map entries whose download time is too old: 5 days for "forecast", 1 day for every
     * other request id, including "nowcasting". For example, records downloaded 25 hours ago drop
     * a current record and keep a forecast one. Only map entries are removed here.
     */
    private fun purgeRecords() {
        Threads.mainThread().assertThread()
        // 86,400,000 ms; a purge within 24 hours of the last one is skipped entirely.
        if (System.currentTimeMillis() - lastPurgeGmt < 1000 * 3600 * 24) return
        Log2.debug(LOG_TAG, "purgeRecords: ")
        var purgedCount = 0
        val it = recordMap.entries.iterator()
        while (it.hasNext()) {
            val e = it.next()
            val r = e.value
            val maxAgeLimitMs: Long =  if (r.requestId == "forecast") FORECAST_WEATHER_EXPIRATION_MS else CURRENT_WEATHER_EXPIRATION_MS
            if (System.currentTimeMillis() - r.getDownloadTimeAsDate() < maxAgeLimitMs) continue
            Log2.debug(LOG_TAG, "purgeRecords: purging " + e.key)
            // Removing through the iterator lets the map shrink during the walk without a
            // concurrent-modification failure.
            it.remove()
            purgedCount++
        }
        lastPurgeGmt = System.currentTimeMillis()
        Log2.info(LOG_TAG, "purgeRecords: purged $purgedCount. Record count ${recordMap.size}")
    }

    private fun save() {
        Log2.info(LOG_TAG, "WeatherCache.save()")
        Threads.mainThread().assertThread()
        // A running task blocks a second concurrent save; the pending flag defers the work until
        // that task finishes.
        if (runningSaveTask != null) {
            log("save: Attempt to save while saving")
            isSavePending = true
            return
        }
        val task = SaveTask(findRecordsToSave())
        task.name = "myRunningSaveTask"
        task.onFinishSignal.add2(onSaveTaskFinish)
        task.start()
        runningSaveTask = task
    }

    /**
     * Stamps a freshly parsed record with download times, error state and expiry, then stores it.
     * If httpHeaders is absent, it logs and returns without storing the record.
     */
    private fun updateCache(
        request: WeatherRequest,
        json: JsonObject,
        record: WeatherCacheRecord
    ) {
        val now = DateUtil.now()
        val httpHeaders = json["httpHeaders"] as? JsonObject
        if (httpHeaders == null) {
            Log2.error("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }
        // -1 stays when maxAge is missing or not numeric; both cases log an exception but the
        // record is still stored.
        var maxAgeSec = -1
        val maxAgeRaw = (httpHeaders["maxAge"] as? JsonPrimitive)?.contentOrNull

        if (maxAgeRaw != null) {
            try {
                maxAgeSec = maxAgeRaw.toInt()
            } catch (e: NumberFormatException) {
                ErrorLogger.logException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error"))
            }
        } else {
            ErrorLogger.logException(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))
        }
        // Clamped to 86,400 s, so a header maxAge of "172800" becomes 86400.
        if (maxAgeSec > MAX_AGE_LIMIT_SEC) {
            Log2.warning("WeatherCache, maxAgeSec is too large", "maxAgeSec=" + maxAgeSec)
            maxAgeSec = MAX_AGE_LIMIT_SEC
        }

        if (WeatherUpdater.TRACE) {
            Log2.trace("WeatherCache.update(), before record.setDownloadTime(), locationId=${request.locationId}, requestId=${request.requestId}, providerId=${request.providerId}, gmt=$now, gmt.toString()=${WeatherCacheRecord.downloadTimeToString(now)}")
        }
        record.error = null
        record.setSuccessfulDownloadTime(now)
        record.setDownloadTime(now)
        record.expireAgeSec = maxAgeSec
        record.stationId = request.stationId
        record.isSavePending = true
        // replace=false skips putRecord's invalidate, and fire=false skips its event;
        // onWeatherDownloadSuccess does both once after all records are stored.
        putRecord(request, record, replace = false, fire = false)
    }

    /**
     * Must be called on the main thread; any task error takes the error path, even if JSON is
     * present.
     */
    fun afterWeatherDownload(task: WeatherDownloadTask) {
        Threads.mainThread().assertThread()
        if (task.error != null) {
            onWeatherDownloadError(task)
            return
        }
        onWeatherDownloadSuccess(task)
    }

    /**
     * Loads the record asynchronously and passes it to [callback]
     */
    fun asyncRequestRecord(request: WeatherRequest, callback: WeatherCacheRecord.Callback?) {
        // Runs without the main-thread check, and the callback receives whatever record the load
        // task holds when it finishes.
        val cacheLoadTask = WeatherCacheRecordLoadTask(request)
        cacheLoadTask.onFinishCallback = object : Task2.FinishCallback {
            override fun onFinish(event: TaskEvent) {
                val record = cacheLoadTask.record
                callback?.run(record)
            }
        }
        cacheLoadTask.start()
    }

    /**
     * Returns the stored entry when the key exists. Otherwise it builds and stores a new record
     * only if createIfMissing is true, and returns null when it is false.
     */
    fun getRecord(request: WeatherRequest, createIfMissing: Boolean): WeatherCacheRecord? {
        val providerId = request.resolveServerProviderId()
        Threads.mainThread().assertThread()
        val key = createCacheKey(request.locationId, request.requestId, providerId)
        if (recordMap.containsKey(key)) {
            return recordMap[key]
        }
        var record = recordMap[key]
        if (record == null && createIfMissing) {
            // no cached record, create a new one and keep it in the cache
            record = WeatherCacheRecordLoadTask.buildCacheRecord(request)
            recordMap[key] = record
        }
        return record
    }

    /**
     * Overwrites any entry at the key. With replace, it marks the record save-pending and
     * schedules purge and save. With fire, it dispatches an event carrying the normalized location
     * id.
     */
    fun putRecord(
        request: WeatherRequest,
        record: WeatherCacheRecord,
        replace: Boolean,
        fire: Boolean
    ): WeatherCacheRecord {
        Threads.mainThread().assertThread()
        val providerId = request.resolveServerProviderId()
        val locationId = LocationUtil.normalizeIdNotNull(request.locationId)
        val key = createCacheKey(locationId, request.requestId, providerId)
        recordMap[key] = record
        if (replace) {
            record.isSavePending = true
            validateAction.invalidate()
        }
        if (fire) {
            val e = WeatherChangeEvent(locationId, request.requestId, providerId)
            onWeatherChange.dispatch(e)
        }
        return record
    }

    /**
     * Keys by the record's own ids and always dispatches a change, but neither marks the record
     * for saving nor schedules a save.
     */
    fun putRecord(record: WeatherCacheRecord) {
        Threads.mainThread().assertThread()
        val key = createCacheKey(
            LocationUtil.normalizeIdNotNull(record.locationId),
            record.requestId,
            record.providerId
        )
        recordMap[key] = record
        val e = WeatherChangeEvent(record.locationId, record.requestId, record.providerId)
        onWeatherChange.dispatch(e)
    }

    /**
     * Serializes every record when the task is built, so later changes to a record are not in this
     * task; each record becomes one file-save subtask in the weather cache directory.
     */
    private inner class SaveTask(myRecords: List<WeatherCacheRecord>) : TaskGroup() {
        init {
            val context = AppContext.getContext()
            for (r in myRecords) {
                val fileName = createCacheFileName(r)
                val dir = getCacheDir(context)
                val file = File(dir, fileName)
                dir.mkdirs()
                val json = JsonUtils.stringify(r.toJson())
                val taskPath = file.absolutePath
                add(TaskFactory.INSTANCE.createSaveTask(taskPath, json))
            }
        }

        /**
         * Listeners on onSaveTaskLaunch are told before the child save tasks start.
         */
        override fun doStart() {
            val e = TaskEvent(TaskEvent.launchType())
            e.setTarget(this)
            onSaveTaskLaunch.dispatch(e)
            super.doStart()
        }
    }

    companion object {
        const val CACHE_FILE_EXTENSION = ".json"
        private const val LOG_TAG = "WeatherCache"

        /**
         * 86,400,000 ms for current and nowcasting records and 432,000,000 ms for forecasts.
         */
        private val CURRENT_WEATHER_EXPIRATION_MS = 1000L * 24 * 3600
        private val FORECAST_WEATHER_EXPIRATION_MS = 1000L * 5 * 24 * 3600
        private val MAX_AGE_LIMIT_SEC = 24 * 3600

        /**
         * Joins the stripped location id and the request id with "_", then appends "_" and the
         * provider only when one is given; for example, requestId "forecast" with a null provider
         * gives a key ending in "_forecast".
         */
        fun createCacheKey(locationId: String, requestId: String, providerId: String?): String {
            val key = LocationUtil.stripGn(locationId) + "_" + requestId
            return if (providerId != null) "${key}_$providerId" else key
        }

        @JvmStatic
        fun createCacheFileName(locationId: String, requestId: String, providerId: String?): String {
            val key = createCacheKey(locationId, requestId, providerId)
            // If the key still starts with "gn:", every "gn:" occurrence is removed before ".json"
            // is appended.
            return if (key.startsWith("gn:")) {
                key.replace("gn:", "") + CACHE_FILE_EXTENSION
            } else {
                return "$key$CACHE_FILE_EXTENSION"
            }
        }

        fun createCacheFileName(record: WeatherCacheRecord): String {
            return createCacheFileName(record.locationId, record.requestId, record.providerId)
        }

        @JvmStatic
        fun getCacheDir(context: Context): File {
            // Cache files live in a "weather" subdirectory of the app cache directory; SaveTask
            // creates it if needed.
            return File(context.cacheDir, "weather")
        }

    }

    /**
     * Identifies which cached record changed; providerId is null when the request resolved none.
     */
    class WeatherChangeEvent(
        var locationId: String,
        var requestId: String,
        var providerId: String?
    ) : Event("change")
}
