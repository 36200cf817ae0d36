/*
 * Keeps one location's weather request fresh by deciding, on the main thread, when to download,
 * then either scheduling that or starting a WeatherLoadTask. Every trigger funnels into validate:
 * enabling, a new request, a timer tick, screen-on, a connectivity change, an internet-access lock
 * change or a task finish. validate bails out while the updater is disabled, locked, without a
 * request or busy; otherwise it joins a matching task already running in WeatherManager, or asks
 * the weather cache for a record. The record flows through OnCacheRecordReady, then through
 * OnBestWeatherRecordReady for the background main geo-location, and into validateStep2, which
 * sends now or arms the timer. Retry count, last error source and a call-rate guard are shared by
 * all these paths, and setEnabled(true) registers the receivers that setEnabled(false) or dispose
 * remove.
 */
package yo.lib.model.weather

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

import app.core.DebugLog
import app.core.SystemContext

import rs.lib.core.ErrorLogger
import rs.lib.core.Log2
import rs.lib.core.RsError
import rs.lib.mp.dispatch.Controller
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.net.InternetAccessState
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.DateUtil
import rs.lib.mp.time.Timer

import yo.lib.model.location.Location
import yo.lib.model.weather.cache.WeatherCacheRecord

/**
 * Built from a location whose thread controller, client item and main-geo-location flag it uses;
 * validate asserts it runs on the main thread, and setEnabled and setRequest post their work
 * there.
 */
class WeatherUpdater(location: Location) {

    /**
     * Its scheduled work is cancelled first thing in dispose.
     */
    private val myThreadController: Controller = location.threadController


    /**
     * Together with debugRequestsCount, used only to build the message thrown when starting a task
     * runs out of memory.
     */
    private val debugInitTime = System.currentTimeMillis()
    private var debugRequestsCount = 0L


    /**
     * The task this updater started or joined; while it is non-null validate does nothing, and it
     * is cleared when that task finishes or in the block posted by dispose.
     */
    private var myWeatherLoadTask: WeatherLoadTask? = null


    /**
     * Set by dispose; the block posted by setEnabled checks it so that a late enable cannot
     * reactivate a disposed updater.
     */
    var myIsDisposed: Boolean = false


    private val myLocation: Location? = location

    /**
     * Unset until the first setRequest block runs; validate returns early while it is
     * uninitialized, and sendRequest writes background and clientItem onto it before each
     * download.
     */
    internal lateinit var myRequest: WeatherRequest


    /**
     * Changed only through setMainEnabled; when false, validate returns immediately and
     * OnBestWeatherRecordReady drops its result.
     */
    private var myIsEnabled: Boolean = false


    /**
     * Last observed network state; onConnectivityAction compares against it so that repeated
     * broadcasts reporting the same state do not re-run validate.
     */
    private var myIsConnected: Boolean = false


    /**
     * When false, every connectivity broadcast resets the retry count and re-validates, and
     * no-connection failures count up like other errors.
     */
    private var myIsConnectionDetectionSupported: Boolean = true


    /**
     * Failures in a row from the same error source; it picks the retry interval in validateStep2
     * and is zeroed on success, on a new error source, on reconnect or on a changed location,
     * provider or station.
     */
    private var myRetryCount: Int = 0


    /**
     * Start of the current 5-second window of the call-rate guard in validate.
     */
    private var myInifiniteLoopCheckStart: Long = 0L


    /**
     * Calls left in the current window before validate throws.
     */
    private var myInfiniteLoopCounter: Int = 50


    /**
     * Timestamped trace of the current window, gathered by appendLog and attached to the error
     * report when the guard trips.
     */
    private var infiniteLoopLog: String = ""


    /**
     * Error source of the previous failure, one of the ERROR_SOURCE_ constants; the initial -1
     * equals ERROR_SOURCE_NO.
     */
    private var myLastErrorSource: Int = -1


    /**
     * Retry delays in seconds for failures other than LAN ones; LAN failures always use
     * LAN_RETRY_INTERVALS instead.
     */
    private var myServerRetryIntervals: IntArray = DEFAULT_SERVER_RETRY_INTERVALS


    /**
     * Receives the finish of the load task started or joined by this updater.
     */
    private val onWeatherTaskFinish: Listener<Event> = object : Listener<Event> {
        override fun onEvent(event: Event?) {

            SystemContext.instance.mainThreadDispatcher.cancelScheduled()

            if (TRACE) {
                appendLog("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + myRequest)
            }

            val task = (event as TaskEvent).task as WeatherLoadTask
            // Detaches before anything else so this listener cannot fire again for the same task,
            // then clears the slot so that validate may start a new one.
            task.onFinishSignal.remove(this)


            myWeatherLoadTask = null

            // A cancelled task leaves the retry count and the last error source untouched.
            if (task.isCancelled) {
                if (TRACE) appendLog("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                validate()
                return
            }

            var errorId: String? = null
            val error = task.getError()
            if (error != null) {
                errorId = error.id
                appendLog("errorId=$errorId")
            }

            val errorSource = findErrorSource(errorId)

            // && binds tighter than ||, so the count resets on success, or on no-connection while
            // detection is supported. Any other error counts up, restarting at 1 when the source
            // changes: failures of LAN, LAN, unknown give 1, 2, 1.
            if (errorSource == ERROR_SOURCE_NO || errorSource == ERROR_SOURCE_NO_CONNECTION && myIsConnectionDetectionSupported) {
                myRetryCount = 0
            } else {
                if (myLastErrorSource != errorSource) {
                    myRetryCount = 0
                }
                myRetryCount++
            }

            myLastErrorSource = errorSource


            // No-connection failures do not re-validate here; the next attempt waits for a
            // connectivity broadcast, screen-on, lock change, new request or enable.
            if (errorSource != ERROR_SOURCE_NO_CONNECTION) {
                if (TRACE && errorSource != ERROR_SOURCE_NO) {
                    appendLog("WeatherUpdater.onWeatherTaskFinish(), errorSource=$errorSource")
                }

                validate()
            }
        }
    }


    /**
     * Copied onto every request in sendRequest; for the main geo-location it also routes the cache
     * result through the best transient record lookup.
     */
    @JvmField
    var background: Boolean = false


    /**
     * Attached to the timer only while enabled; when the scheduled download or retry time arrives
     * it re-runs validate.
     */
    private val tick = object : Listener<Event> {

        override fun onEvent(event: Event?) {
            if (TRACE) {
                appendLog("WeatherUpdater.tick(), name=" + name)
            }

            SystemContext.instance.mainThreadDispatcher.cancelScheduled()

            this@WeatherUpdater.validate()
        }
    }


    /**
     * Created on first use; validate stops it on each pass that gets past its early returns, and
     * validateStep2 or OnBestWeatherRecordReady re-arm it with a delay in milliseconds.
     */
    private val myTimer: Timer by lazy(WeatherUpdaterMyTimerClosure2)


    /**
     * Used only in log lines and error reports.
     */
    var name: String? = null


    /**
     * Registered by setMainEnabled(true) for connectivity and screen-on broadcasts; screen-on
     * re-runs validate directly.
     */
    private val myBroadcastReceived = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()

            if (action == "android.intent.action.SCREEN_ON") {
                if (TRACE) appendLog("WeatherUpdater, onScreenOn()")
                this@WeatherUpdater.validate()
                return
            }
            if (action == "android.net.conn.CONNECTIVITY_CHANGE") this@WeatherUpdater.onConnectivityAction(context)
        }

    }


    /**
     * validate returns while internet access is locked, so this listener is what resumes work once
     * the lock state changes.
     */
    private val onInternetAccessLockChange = object : Listener<Event> {

        override fun onEvent(event: Event?) {
            appendLog("WeatherUpdater.onInternetAccessLockChange()")
            this@WeatherUpdater.validate()
        }

    }


    /**
     * Maps an error id to a source. Null gives ERROR_SOURCE_NO, an unknown-host exception gives
     * ERROR_SOURCE_LAN, noConnection gives ERROR_SOURCE_NO_CONNECTION, and every other id gives
     * ERROR_SOURCE_UNKNOWN.
     */
    private fun findErrorSource(errorId: String?): Int {
        if (errorId == null) return ERROR_SOURCE_NO
        if (errorId == "java.net.UnknownHostException") return ERROR_SOURCE_LAN
        if ("noConnection" == errorId) {
            return ERROR_SOURCE_NO_CONNECTION
        }
        return ERROR_SOURCE_UNKNOWN
    }


    @SuppressLint("MissingPermission")
    private fun onConnectivityAction(context: Context) {
        // Without detection the broadcast's content is ignored, and every broadcast restarts
        // retries from zero.
        if (!myIsConnectionDetectionSupported) {
            myRetryCount = 0
            if (TRACE) {
                appendLog("WeatherUpdater.onConnectivityAction(), not supported")
            }

            this.validate()
            return
        }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.getActiveNetworkInfo()
        // No active network counts as disconnected.
        val isConnected = activeNetwork != null && activeNetwork.isConnected()

        if (myIsConnected == isConnected) {
            return
        }

        if (TRACE) {
            appendLog("WeatherUpdater.onConnectivityAction(), connected=$isConnected, name=$name, activeNetwork=$activeNetwork, extraInfo=${if (activeNetwork != null) activeNetwork.getExtraInfo() else null}")
        }

        myIsConnected = isConnected
        // Only a change to connected resets retries; a change to disconnected just re-validates.
        if (myIsConnected) {
            myRetryCount = 0
        }

        appendLog("WeatherUpdater.onConnectivityAction(), end")
        this.validate()
    }


    /**
     * Each line is prefixed with the formatted time and the millisecond remainder of now; the
     * buffer keeps growing until validate starts a new guard window.
     */
    private fun appendLog(message: String) {
        DebugLog.logInfo(message)

        val now = DateUtil.now()
        this.infiniteLoopLog = StringBuilder().append(infiniteLoopLog).append(StringBuffer().append(DateUtil.formatTime(now)).append(".").append(now % 1000).append(" ").append(message).append("\n")).toString()
    }


    private fun sendRequest() {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        if (TRACE) {
            appendLog("WeatherUpdater.sendRequest(), name=$name, request...\n" + myRequest + ", retryCount=" + myRetryCount)
        }

        debugRequestsCount++
        myRequest.background = this.background
        // Requires a location; background and clientItem are written onto the shared request
        // object just before the task is built from it.
        myRequest.clientItem = myLocation!!.clientItem
        val task = WeatherLoadTask(myRequest)
        task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + java.lang.Thread.currentThread())

        myWeatherLoadTask = task

        // Subscribed before start so that the finish handler is in place before the task can
        // finish.
        task.onFinishSignal.add(onWeatherTaskFinish)

        try {
            task.start()
        } catch (e: OutOfMemoryError) {
            // The message reports lifetime in hours, e.g. 7,200,000 ms since construction gives
            // 2.0 hours.
            throw RuntimeException("Looks like too many download threads, requestCount=" + debugRequestsCount + ", lifeTime=" + (System.currentTimeMillis() - debugInitTime).toDouble() / (1000 * 60 * 60).toDouble() + " hours\ncaused by " + Log2.getStackTraceString(e))
        }

    }


    private fun validate() {
        SystemContext.instance.checkMainThread()

        // too many calls within a few seconds are treated as an infinite loop
        val now = System.currentTimeMillis()
        val deltaT = now - myInifiniteLoopCheckStart
        // A gap over 5 s, or a clock that moved backwards, starts a new window with 50 calls
        // allowed. Within a window each call counts down, so the 51st call inside 5 s of the
        // window start reaches 0 and throws after recording context.
        if (deltaT > 1000 * 5 || deltaT < 0) {

            if (TRACE) {
                appendLog("myInifiniteLoopCheckStart reset, name=" + name)
            }

            myInifiniteLoopCheckStart = now
            myInfiniteLoopCounter = 50
            infiniteLoopLog = ""
        } else {
            myInfiniteLoopCounter--
            if (TRACE) {
                appendLog("c=" + myInfiniteLoopCounter + ", myInifiniteLoopCheckStart=" + DateUtil.toDisplayString(myInifiniteLoopCheckStart) + ", ms=" + now)
            }

            if (myInfiniteLoopCounter == 0) {
                ErrorLogger.putString("name", name)
                ErrorLogger.putString("myRequest", myRequest.toString() + "")
                ErrorLogger.putString("myInifiniteLoopCheckStart", DateUtil.toDisplayString(myInifiniteLoopCheckStart))
                ErrorLogger.putLong("ms", now)
                var log = this.infiniteLoopLog
                // Keeps only the last 1018 characters, marked with a [cut] prefix.
                if (log.length > 1018) {
                    val start = maxOf(0, log.length - 1018)
                    log = "[cut]" + log.substring(start, start + 1018)
                }
                ErrorLogger.putString("loopLog", log)
                throw RuntimeException("Infinite loop")
            }
        }

        if (TRACE) {
            appendLog("WeatherUpdater.validate(), name=" + name + ", running=" + myIsEnabled + ", name=" + name + ", myWeatherLoadTask=" + myWeatherLoadTask)
        }

        // Early returns in order: disabled, internet access locked, then no request yet; none of
        // them touch the timer.
        if (!myIsEnabled) {
            if (TRACE) {
                appendLog("skip a")
            }

            return
        }
        if (InternetAccessState.isInternetAccessLocked()) {
            return
        }

        if (!::myRequest.isInitialized) {
            return
        }

        if (TRACE) {
            appendLog("validate(), request...\n" + myRequest)
        }

        if (TRACE) {
            appendLog("skip c")
        }

        val locationId = myRequest.locationId
        val requestId = myRequest.requestId
        val providerId = myRequest.providerId

        // Stopped before the in-flight check, so a pass that finds a task running leaves no timer
        // armed; the task's finish brings validate back.
        myTimer.stop()

        if (myWeatherLoadTask != null) {
            if (TRACE) {
                appendLog("skip d")
            }

            return
        }

        // Another updater may already be loading the same location, request and provider; joining
        // that task avoids a second download, and its finish drives this updater too.
        val existingTask = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId)

        if (existingTask != null) {
            if (!existingTask.isFinished) {
                myWeatherLoadTask = existingTask
                existingTask.onFinishSignal.add(onWeatherTaskFinish)
                if (TRACE) {
                    appendLog("skip e")
                }

                return
            }

            // A finished task returned by the lookup is treated as an error rather than something
            // to join.
            throw IllegalStateException("Task is already finished")
        }

        val cache = WeatherManager.geti().getCache()
        // The answer arrives in OnCacheRecordReady, which continues the decision.
        cache.asyncRequestRecord(myRequest, OnCacheRecordReady())
    }


    /**
     * Continues validate with the cached record, which may be null when nothing is cached.
     */
    private inner class OnCacheRecordReady : WeatherCacheRecord.Callback {

        override fun run(record: WeatherCacheRecord?) {
            if (myLocation == null) {
                return
            }

            if (TRACE) {
                appendLog("WeatherUpdater.OnCacheRecordReady(), record.providerId=" + (if (record == null) null else record.getProviderId()) + ", myRequest.providerId=" + myRequest.providerId)
            }
            // some extra actions are done for main geo-location
            if (myLocation.isMainGeoLocation && background) {
                if (TRACE) {
                    appendLog("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")
                }
                myLocation.locationManager.findBestTransientWeatherRecord(true, myRequest.requestId, OnBestWeatherRecordReady(record))
            } else {
                if (record == null) {
                    appendLog("WeatherUpdater, record is null")
                    sendRequest()
                } else {
                    validateStep2(record)
                }
            }
        }

    }


    /**
     * Decides from a cache record whether to download now or later. A nextDownloadGmt of 0 means
     * download now; otherwise the delay until it either arms the timer or, if already past, forces
     * a download that bypasses the local cache.
     */
    private fun validateStep2(record: WeatherCacheRecord) {
        var nextDownloadGmt: Long = 0
        val locationId = myRequest.locationId
        val requestId = myRequest.requestId
        val gmt = DateUtil.now()

        var error: RsError?
        var downloadTime: Long = 0
        if (TRACE) {
            appendLog("record.getDownloadTime()=" + record.getDownloadTime())
        }

        // Cleared up front; only the branches that distrust the cache set it back to true before
        // calling sendRequest.
        myRequest.ignoreLocalCache = false
        // A record with an error must carry a download time; a record with neither has never been
        // downloaded and falls through to an immediate request.
        if (record.getDownloadTime() == null && record.error != null) {
            ErrorLogger.putString("error", record.error.toString())
            throw IllegalStateException("record.downloadTime is null, but error is not")
        }
        ErrorLogger.putString("record.getDownloadTime()", record.getDownloadTime())
        ErrorLogger.putString("error", record.error?.toString() + "")


        if (record.getDownloadTime() != null) {
            val nextDownloadIntervalSec = record.nextDownloadIntervalSec
            val cacheProviderId = record.getProviderId()
            val cacheStationId = record.stationId
            // Cached content from a different provider or station does not match this request, so
            // it downloads at once and bypasses the cache.
            if (cacheProviderId != myRequest.resolveServerProviderId() || cacheStationId != myRequest.getStationId()) {
                if (TRACE) {
                    appendLog("before sendRequest(), cacheProviderId=" + cacheProviderId + ", myRequest.providerId=" + myRequest.providerId + ", cacheStationId=" + cacheStationId + ", myRequest.stationId=" + myRequest.stationId)
                }

                ErrorLogger.putString("cacheProviderId", cacheProviderId)
                ErrorLogger.putString("cacheStationId", cacheStationId)
                ErrorLogger.putString("myRequest.resolveServerProviderId()", myRequest.resolveServerProviderId())
                ErrorLogger.putString("myRequest.stationId", myRequest.getStationId())
                myRequest.ignoreLocalCache = true
                sendRequest()
                return
            }
            downloadTime = record.getDownloadTimeAsDate()
            // A download date of 0 is replaced by now, which postpones the next attempt by a full
            // interval.
            if (downloadTime == 0L) {
                downloadTime = DateUtil.now()
                appendLog("WeatherUpdater.getNextDownloadGmt(), downloadTime missing")
            }
            error = record.error
            if (error != null) {
                appendLog("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + error)
                val errorSource = findErrorSource(error.id)
                // A failure of a new kind restarts the retry sequence.
                if (myLastErrorSource != errorSource) {
                    myRetryCount = 0
                    myLastErrorSource = errorSource
                }

                var intervals = myServerRetryIntervals
                if (errorSource == ERROR_SOURCE_LAN) {
                    intervals = LAN_RETRY_INTERVALS
                }
                val intervalSec: Int
                // The index is retryCount-1 clamped to the last entry, and a count of 0 also maps
                // to the first entry. With LAN intervals, counts 0 and 1 wait 1 s, a count of 3
                // waits 5 s, and 7 or more wait 300 s.
                if (myRetryCount == 0) {
                    intervalSec = intervals[0]
                } else {
                    var ix = myRetryCount - 1
                    if (ix > intervals.size - 1) {
                        ix = intervals.size - 1
                    }
                    intervalSec = intervals[ix]
                }

                appendLog("WeatherUpdater, RETRY. myRetryCount=${myRetryCount}, intervalSec=$intervalSec, name=$name, lastTime=$downloadTime")
                // Retries are timed from the failed record's download time, e.g. 120 s after a
                // failure at 10:00:00 is due at 10:02:00.
                nextDownloadGmt = downloadTime + intervalSec * 1000L
            } else {
                // A download time in the future cannot anchor the schedule, so it refetches.
                if (downloadTime > gmt) {
                    appendLog("before sendRequest(), downloadTime.getTime() > gmtNow.getTime(), downloadTime=" + DateUtil.toDisplayString(downloadTime) + ", gmtNow=" + DateUtil.toDisplayString(gmt) + ", record.downloadTime=" + record.getDownloadTime() + ", locationId=" + locationId + ", requestId=" + requestId)
                    myRequest.ignoreLocalCache = true
                    sendRequest()
                    return
                }
                // Normal refresh: the record's download time plus its own interval.
                nextDownloadGmt = downloadTime + nextDownloadIntervalSec * 1000
            }
        } else {
            downloadTime = 0
        }

        if (nextDownloadGmt == 0L) {
            if (TRACE) {
                appendLog("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            }

            sendRequest()
        } else {
            val delay = nextDownloadGmt - gmt

            if (TRACE) {
                appendLog("WeatherUpdater.validate(), name=" + name + ", delay=" + (delay / 1000 / 60) + " min" + ", delay=" + delay + ", nextDownloadGmt=" + DateUtil.toDisplayString(nextDownloadGmt) + ", gmt=" + DateUtil.formatDateTime(DateUtil.now()) + ", downloadTime=" + DateUtil.toDisplayString(downloadTime) + ", downloadTimeText=" + record.getDownloadTime() + ", httpCacheAgeSec=" + 0
                )
            }

            // Due or overdue: it fetches now without reusing the local cache.
            if (delay <= 0) {
                appendLog("delay <= 0, sendRequest(), delay=$delay")

                if (TRACE) {
                    appendLog("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=$delay")
                }
                myRequest.ignoreLocalCache = true
                sendRequest()
            } else {
                myTimer.setDelay(delay)
                myTimer.start()
            }
        }
    }


    /**
     * Marks the updater disposed at once. Disabling, which unregisters the receiver and listeners,
     * and detaching from the current task run later in a deferred main-thread block.
     */
    fun dispose() {
        myThreadController.cancelScheduled()

        myIsDisposed = true

        SystemContext.instance.mainThreadDispatcher.postDeferred {
            setMainEnabled(false)
            if (myWeatherLoadTask != null) {
                myWeatherLoadTask!!.onFinishSignal.remove(this@WeatherUpdater.onWeatherTaskFinish)
                myWeatherLoadTask = null
            }
        }

        if (TRACE) {
            appendLog("WeatherUpdater.dispose(), name=" + name)
        }
    }


    /**
     * Does not run validate. Turning detection on reads the system's current network state, and
     * turning it off marks the network connected.
     */
    fun setConnectionDetectionSupported(v: Boolean) {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()

        if (myIsConnectionDetectionSupported == v) {
            return
        }

        myIsConnectionDetectionSupported = v

        myIsConnected = if (myIsConnectionDetectionSupported) SystemContext.instance.isNetworkConnected else true
    }


    /**
     * Applied after a frame on the main thread and dropped once disposed; setMainEnabled ignores a
     * value equal to the current state.
     */
    fun setEnabled(value: Boolean) {
        SystemContext.instance.mainThreadDispatcher.postAfterFrame {
            if (myIsDisposed) {
                return@postAfterFrame
            }
            setMainEnabled(value)
        }
    }


    /**
     * Registers or unregisters the timer tick, the broadcast receiver and the internet-lock
     * listener as a set. The early return on an unchanged value keeps these paired, so
     * unregistering only follows a registration.
     */
    fun setMainEnabled(value: Boolean) {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()

        if (TRACE) {
            appendLog("WeatherUpdater.validate(), run(), b=" + value + ", name=" + name)
        }

        val context = SystemContext.instance.getContext()

        if (myIsEnabled == value) {
            return
        }

        myIsEnabled = value

        if (!myIsEnabled) {
            myTimer.stop()
            myTimer.onTick.remove(tick)
            context.unregisterReceiver(myBroadcastReceived)
            InternetAccessState.INSTANCE.getChanged().remove(onInternetAccessLockChange)
            return
        }

        myTimer.onTick.add(tick)

        val broadcastFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        broadcastFilter.addAction("android.intent.action.SCREEN_ON")
        context.registerReceiver(myBroadcastReceived, broadcastFilter)

        // CONNECTIVITY_ACTION is a sticky broadcast, so registering can deliver the current state
        // at once; seeding the state here lets onConnectivityAction ignore that broadcast when
        // nothing changed.
        myIsConnected = SystemContext.instance.isNetworkConnected

        // without connection detection, treat the network as always connected
        if (!myIsConnectionDetectionSupported) {
            myIsConnected = true
        }

        InternetAccessState.INSTANCE.getChanged().add(onInternetAccessLockChange)

        // Enabling runs the first check right away.
        this.validate()
    }


    /**
     * Posted after a frame. A change of location, provider or station starts retries and the
     * call-rate window over, while other changes, such as a new requestId, keep them.
     */
    fun setRequest(value: WeatherRequest) {
        SystemContext.instance.mainThreadDispatcher.postAfterFrame {
            if (::myRequest.isInitialized && (myRequest.getLocationId() != value.getLocationId() || myRequest.getProviderId() != value.getProviderId() || myRequest.getStationId() != value.getStationId())) {
                myRetryCount = 0
                myInifiniteLoopCheckStart = System.currentTimeMillis()
                myInfiniteLoopCounter = 50
                if (TRACE) {
                    DebugLog.logInfo("setRequest(), myInifiniteLoopCheckStart=" + DateUtil.toDisplayString(myInifiniteLoopCheckStart) + ", myInfiniteLoopCounter=" + myInfiniteLoopCounter)
                }
            }

            myRequest = value

            if (TRACE) {
                appendLog("WeatherUpdater.setRequest(), main thread, locationId=" + myRequest.locationId)
            }

            this@WeatherUpdater.validate()
        }
    }


    /**
     * Takes effect the next time validateStep2 schedules a retry for a failure other than a LAN
     * one.
     */
    fun setServerRetryIntervals(value: IntArray) {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        myServerRetryIntervals = value
    }


    /**
     * Holds the updater's own cache record as the fallback when the best transient record is
     * missing or not updated.
     */
    private inner class OnBestWeatherRecordReady(private val myRecord: WeatherCacheRecord?) : WeatherCacheRecord.Callback {

        override fun run(bestRecord: WeatherCacheRecord?) {
            val bestWeatherRecord: WeatherCacheRecord?
            if (!myIsEnabled) {
                return
            }

            // The best record is preferred only if it is marked updated.
            if (bestRecord != null && bestRecord.isUpdated) {
                bestWeatherRecord = bestRecord
            } else {
                bestWeatherRecord = myRecord
            }

            if (bestWeatherRecord == null) {
                appendLog("WeatherUpdater, best-record is null")
                sendRequest()
                return
            }

            val gmt = DateUtil.now()
            if (TRACE) {
                appendLog("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=" + bestWeatherRecord)
            }
            val downloadGmt = bestWeatherRecord.getDownloadTimeAsDate()
            var isUpdated = bestWeatherRecord.isUpdated
            var nextDownloadGmt = downloadGmt + bestWeatherRecord.nextDownloadIntervalSec * 1000L
            if (TRACE) {
                DebugLog.logInfo("updated=" + isUpdated + ", downloadDelay=" + myRequest.downloadDelay)
            }
            // a record that is not updated but was downloaded recently is deferred by downloadDelay
            if (!isUpdated && myRequest.downloadDelay != 0L && !DateUtil.isZero(downloadGmt)) {
                nextDownloadGmt = downloadGmt + myRequest.downloadDelay
                if (gmt < nextDownloadGmt) {
                    DebugLog.logInfo("WeatherUpdater, updated is true because of downloadDelay")
                    isUpdated = true
                }
            }
            if (isUpdated) {
                // An updated record must carry a download time.
                if (downloadGmt == 0L) {
                    throw IllegalStateException("downloadGmt is NaN")
                }
                var delay = nextDownloadGmt - gmt

                if (TRACE) {
                    appendLog("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=" + delay / 1000L + " sec, bestWeatherRecord.locationId=" + bestWeatherRecord.locationId)
                    if (delay < 0L) {
                        ErrorLogger.putLong("delay", delay)
                        ErrorLogger.putString("gmtNow", DateUtil.toDisplayString(gmt))
                        ErrorLogger.putString("downloadGmt", DateUtil.toDisplayString(downloadGmt))
                        ErrorLogger.putString("nextDownloadGmt", DateUtil.toDisplayString(nextDownloadGmt))
                        ErrorLogger.putLong("bestWeatherRecord.getExpireAgeSec()", bestWeatherRecord.expireAgeSec.toLong())
                        ErrorLogger.reportException(IllegalStateException("WeatherUpdater, delay < 0")
                        )
                        // fall back to a delay of 5 min
                        delay = 1000L * 60 * 5
                    }
                }
                // A negative delay, such as an updated record already past its next download time,
                // becomes 5 minutes whether or not tracing is on.
                if (delay < 0L) delay = 1000L * 60 * 5
                myTimer.setDelay(delay)
                myTimer.start()
            } else {
                validateStep2(bestWeatherRecord)
            }
        }

    }

    companion object {


        /**
         * Error source codes compared against myLastErrorSource; NO means success.
         */
        private const val ERROR_SOURCE_NO = -1


        private const val ERROR_SOURCE_UNKNOWN = 0


        private const val ERROR_SOURCE_LAN = 1


        private const val ERROR_SOURCE_NO_CONNECTION = 2


        /**
         * Same values as the literal 50 and 5-second window used by the guard in validate and
         * setRequest.
         */
        private const val INFINITE_LOOP_CHECK_COUNT = 50


        private const val INFINITE_LOOP_CHECK_SECONDS = 5


        /**
         * Turns on the detailed trace lines written through appendLog.
         */
        @JvmField
        var TRACE = false


        /**
         * Seconds between retries after unknown-host failures, indexed by retry count.
         */
        private val LAN_RETRY_INTERVALS = intArrayOf(1, 1, 5, 10, 20, 60, 5 * 60)


        /**
         * Seconds between retries for other failures until setServerRetryIntervals replaces them;
         * the last entry repeats for every later retry.
         */
        private val DEFAULT_SERVER_RETRY_INTERVALS = intArrayOf(5, 10, 60, 5 * 60, 15 * 60, 30 * 60)


        /**
         * Longer retry tables in seconds, held as mutable shared fields.
         */
        @JvmField
        var LONG_CURRENT_RETRY_INTERVALS = intArrayOf(5 * 60, 10 * 60, 15 * 60, 30 * 60)


        @JvmField
        var LONG_FORECAST_RETRY_INTERVALS = intArrayOf(10 * 60, 20 * 60, 40 * 60)
    }
}
