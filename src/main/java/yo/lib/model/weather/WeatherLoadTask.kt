/*
 * Loads weather for one request, either by joining a task already running for the same location,
 * request and provider ids or by reading the cache record and downloading only when that record is
 * not fresh enough. doStart picks the path: a found task becomes pendingTask and its progress and
 * finish are relayed, otherwise this task registers with WeatherManager and starts a cache read
 * whose callback leads to onCacheRecordReady and possibly downloadWeather. An optional timeout
 * fails the task if it runs too long. doFinish detaches every listener, cancels an unfinished
 * download, stops the timer, and reports to WeatherManager only when this task did not join
 * another one.
 */
package yo.lib.model.weather

import rs.lib.core.ErrorLogger.ErrorLog
import rs.lib.core.Log2 as Log
import rs.lib.core.RsError
import rs.lib.mp.ThreadControllerProvider
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.net.Connectivity
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.DateUtil
import rs.lib.mp.time.Timer
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.cache.WeatherCacheRecordLoadTask

class WeatherLoadTask(val request: WeatherRequest): Task2() {
    /**
     * Once this task is cancelled the record is dropped, so a late cache read cannot start a
     * download.
     */
    private val onCacheRecordLoadFinish = object: Task2.FinishCallback {
        override fun onFinish(e: TaskEvent) {
            if (isCancelled) return
            val task = e.task as WeatherCacheRecordLoadTask
            onCacheRecordReady(task.getRecord())
        }
    }

    /**
     * The Timer reads timeoutMs when it is first accessed, so a timeout set after that first
     * access does not change it.
     */
    private val timeoutTimer by lazy {
        val result = Timer(timeoutMs, 1)
        result.signal.add(onTimeout)
        result
    }

    var downloadTask: WeatherDownloadTask? = null
        private set
    /**
     * Set when doStart finds a matching running task; this instance then only mirrors that task
     * and never downloads or reads the cache itself.
     */
    private var pendingTask: WeatherLoadTask? = null
    /**
     * Zero means no timeout timer is started.
     */
    private var timeoutMs = 0L


    init {
        threadController = ThreadControllerProvider.get()
        name = "WeatherLoadTask, request=${request.requestId}"
        label = LocaleManager.getString("Updating weather")
        // A missing clientItem is only logged; loading still goes ahead.
        if (request.clientItem == null) {
            ErrorLog.log("request", request.toString())
            ErrorLog.log(IllegalStateException("clientItem missing"))
        }
    }

    private fun downloadWeather() {
        log("downloadWeather:")
        if (timeoutMs != 0L) {
            startTimeoutTimer()
        }
        val task = WeatherDownloadTask(request)
        task.constructionStack.initCause(constructionStack)
        task.name = "WeatherDownloadTask from WeatherLoadTask, requestId=${request.requestId}"
        task.onProgressSignal.add(onWeatherDownloadProgress)
        task.onFinishSignal.add(onWeatherDownloadFinish)
        downloadTask = task
        task.start()
    }

    private fun onCacheRecordReady(record: WeatherCacheRecord?) {
        // A null record skips all cache checks and falls through to the connectivity check and
        // download.
        var updated = false
        if (record != null) {
            updated = record.isUpdated
            // Example: with downloadDelay 60000 and a download 20000 ms ago, now is below
            // downloadTime + 60000, so the record counts as updated and no new download starts.
            if (!updated && request.downloadDelay != 0L) {
                val downloadTime = record.getDownloadTimeAsDate()
                if (!DateUtil.isZero(downloadTime) && DateUtil.now() < downloadTime + request.downloadDelay) {
                    updated = true
                    Log.log("WeatherLoadTask, updated is true because of downloadDelay")
                }
            }

            // A manual request made within 5 seconds of the last download finishes without downloading
            if (request.manual && DateUtil.now() - record.getDownloadTimeAsDate() < 5000L) {
                done()
                return
            }

            // The cache is accepted only when it is updated, has no error and is not bypassed, so
            // ignoreLocalCache forces a download even inside downloadDelay.
            if (updated && record.error == null && !request.ignoreLocalCache) {
                done()
                return
            }
        }
        // Without a connection the task fails instead of keeping a stale or errored record.
        if (!Connectivity.instance.isConnected()) {
            errorFinish(RsError("noConnection", "No connection"))
            return
        }
        Log.log("WeatherLoadTask before downloadWeather(), ignoreLocalCache=${request.ignoreLocalCache}, record=$record, error=${record?.error}, record.nextUpdateTime=${DateUtil.toDisplayString(record?.nextDownloadGmt ?: 0)}, gmtNow=${DateUtil.toDisplayString(DateUtil.now())}")
        downloadWeather()
    }


    private val onPendingLoadProgress = Listener<Event> { e ->
        e as TaskEvent
        progress(e.progress, e.totalProgress)
    }

    /**
     * If the joined task was cancelled, this task cancels too rather than finishing as a success.
     */
    private val onPendingLoadFinish = Listener<Event> { _ ->
        val pendingTask = pendingTask ?: throw IllegalStateException("Required value was null.")
        if (pendingTask.isCancelled) {
            if (isRunning) {
                cancel()
            }
            return@Listener
        }
        val error = pendingTask.error
        if (error != null) {
            errorFinish(error)
        } else {
            done()
        }
    }


    private val onWeatherDownloadProgress = Listener<Event> { event ->
        if (isCancelled) return@Listener
        event as TaskEvent
        progress(event.progress, event.totalProgress)
    }

    /**
     * An error finishes the task even after cancel, while a successful result is ignored once
     * cancelled.
     */
    private val onWeatherDownloadFinish = Listener<Event> { event ->
        val task = (event as TaskEvent).task as WeatherDownloadTask
        val error = task.error
        Log.log("WeatherLoadTask.onWeatherDownloadFinish(), success=${task.isSuccess}, url=${task.url}")
        if (error != null) {
            errorFinish(error)
        } else {
            if (isCancelled) return@Listener
            done()
        }
    }

    /**
     * When the timeout timer expires
     */
    private val onTimeout = Listener<Event> { _ ->
        Log.log("WeatherLoadTask.onTimeout()")
        // Stops a timer that fires after the task has already finished from having a second
        // effect.
        if (!isRunning) return@Listener
        val e = RsError("error", LocaleManager.getString("Update error"))
        e.setDetails("Timeout expired, ms=$timeoutMs")
        errorFinish(e)
    }

    private fun startTimeoutTimer() {
        // Both callers check timeoutMs first, so this is reached only if that check is skipped.
        if (timeoutMs == 0L) {
            throw RuntimeException("myTimeoutMs is 0")
        }
        timeoutTimer.reset()
        timeoutTimer.start()
    }

    override fun doFinish(e: TaskEvent) {
        log("doFinish")
        val downloadTask = this.downloadTask
        if (downloadTask != null) {
            downloadTask.onProgressSignal.remove(onWeatherDownloadProgress)
            downloadTask.onFinishSignal.remove(onWeatherDownloadFinish)
            // A download still running here means this task ended by cancel, error or timeout.
            if (!downloadTask.isFinished) {
                // we are canceled or error happened
                downloadTask.cancel()
            }
        }

        // This access creates the lazy timer if it was never started.
        timeoutTimer.signal.remove(onTimeout)
        timeoutTimer.stop()

        val pendingTask = this.pendingTask
        if (pendingTask != null) {
            pendingTask.onProgressSignal.remove(onPendingLoadProgress)
            pendingTask.onFinishSignal.remove(onPendingLoadFinish)
            // A joined task skips handleWeatherTaskFinish, matching doStart, where only the
            // launching path calls handleWeatherTaskLaunch.
            this.pendingTask = null
        } else {
            WeatherManager.geti().handleWeatherTaskFinish(e)
        }
        this.downloadTask = null
    }

    /**
     * Returns true when the cache is bypassed or the record is missing, stale or errored; unlike
     * onCacheRecordReady it does not apply downloadDelay.
     */
    override fun doNeed(): Boolean {
        if (request.ignoreLocalCache) return true
        val record = WeatherManager.geti().cache.getRecord(request, false)
        return !(record != null && record.isUpdated && record.error == null)
    }

    override fun doStart() {
        log("doStart: %s", request)
        // The running-task lookup and the registration with WeatherManager run on the controller's
        // thread only.
        ThreadControllerProvider.get().assertThread()
        val task = WeatherManager.geti().findWeatherTask(request.locationId, request.requestId, request.providerId)
        if (task != null) {
            if (timeoutMs != 0L) {
                startTimeoutTimer()
            }
            pendingTask = task
            task.onProgressSignal.add(onPendingLoadProgress)
            task.onFinishSignal.add(onPendingLoadFinish)
            return
        }

        // Registration happens before the asynchronous cache read starts.
        WeatherManager.geti().handleWeatherTaskLaunch(this)
        val cacheRecordLoadTask = WeatherCacheRecordLoadTask(request)
        cacheRecordLoadTask.onFinishCallback = onCacheRecordLoadFinish
        cacheRecordLoadTask.start()
    }

    /**
     * Must be called before start, since doStart and downloadWeather read it and the timer
     * captures it when first used.
     */
    fun setTimeoutMs(value: Long) {
        timeoutMs = value
    }

    override fun toString(): String {
        return "[WeatherLoadTask] ${request.toString()}, uin=${uin}"
    }

    companion object {
        private val DEFAULT_TIMEOUT = 0L
    }
}
