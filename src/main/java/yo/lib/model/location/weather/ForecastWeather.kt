/*
 * Holds a location's forecast as a time-ordered list of weather intervals. The list is built from
 * a longterm cache record, and optionally from a nowcasting record of 15-minute intervals that
 * replaces the start of the longterm forecast. Lookups by GMT first index directly into the
 * nowcasting range, then fall back to an hour grid that maps each hour from the first longterm
 * interval to an interval index. Cache changes, new load tasks and provider changes from
 * WeatherManager each build a request and start a CacheRecordsTask, and cacheRecordsReady turns
 * that task's records into fresh state and dispatches onChange. A one-shot timer marks the
 * forecast expired once the longterm update is older than EXPIRATION_AGE_SEC, and most accessors
 * assert they run on the location's thread controller.
 */
package yo.lib.model.location.weather

import app.core.DebugLog
import app.core.SystemContext
import app.core.collections.ListFilter
import app.events.Signal
import app.events.ValueEvent
import kotlinx.serialization.json.JsonObject
import rs.lib.core.Debug2
import rs.lib.core.ErrorLogger
import rs.lib.core.RsError
import rs.lib.mp.dispatch.Controller
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.task.NewTask as NewTaskEvent
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.DateRange
import rs.lib.mp.time.DateUtil
import rs.lib.mp.time.Timer
import rs.lib.util.CoreUtils
import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUpdater
import yo.lib.model.weather.cache.ForecastWeatherRecord
import yo.lib.model.weather.cache.WeatherCache
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.cache.WeatherCacheRecordLoadTask
import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.weather.model.part.WeatherLink
import yo.lib.model.yodata.YoNumber

/**
 * Bound to one Location for its whole life; that location supplies the thread controller, main id,
 * time zone, client item and location manager used throughout.
 */
class ForecastWeather(private val myLocation: Location) {
    @JvmField
    var error: RsError? = null
    /**
     * Spans the first longterm interval's start to the last one's end; fillNowcasting may move its
     * start forward to the end of nowcasting, and while it is null the hour-grid lookup returns
     * -1.
     */
    var longTermGmtRange: DateRange? = null
        private set
    /*
      Forecast point index for each hour, starting at the hour of the first longterm point.
     */
    private var myHourGrid: MutableList<Long>? = null
    /**
     * Set by readLongterm to the longterm span, or by fillNowcasting to the nowcasting span when
     * there is no longterm range; cacheRecordsReady resets it to null.
     */
    private var myGmtRange: DateRange? = null
    /**
     * When set, CacheRecordsTask builds the longterm record from this JSON instead of the cache,
     * and cacheRecordsReady skips nowcasting entirely.
     */
    var myDebugJson: JsonObject? = null
    /**
     * Changed only through setExpired, which dispatches onChange on each real change.
     */
    private var myIsExpired = false
    private var myLastResponseProviderId: String? = null
    internal val myThreadController: Controller
    /**
     * Update time of the longterm record; 0 means unknown, and updateExpired then never schedules
     * expiration.
     */
    private var myLongtermUpdateTime: Long = 0
    /**
     * One-shot timer rescheduled by updateExpired; its single tick marks the forecast expired.
     */
    private val myExpirationTimer: Timer
    /**
     * Passed as the provider id into every request built by createRequest and captured by each
     * CacheRecordsTask.
     */
    internal var myMainProviderId: String? = null
    /**
     * Scratch value reused by findTemperatureForGmt so that no number is allocated per call; each
     * call overwrites it.
     */
    private val myTempYoNumber: YoNumber
    /**
     * Finish time taken from the longterm record; 0 means none, and findForecastDayCount then uses
     * the end of the range.
     */
    private var myFinishTime: Long = 0
    /**
     * Taken from the longterm record, or an empty WeatherLink when the record carries none.
     */
    var weatherLink: WeatherLink
        private set
    /**
     * Intervals saved in the order of increasing time. 
     * Current code is based on the assumption that weather interval that comes first in this array has smaller time GMT. 
     */
    private var myForecastIntervals: List<WeatherInterval>
    /**
     * Copied into each request built by createRequest; setDownloadDelay pushes a new request to
     * the auto updater when it changes.
     */
    private var myDownloadDelay: Long = 0
    private var myIsAutoUpdate: Boolean = false
    private val myAutoUpdater: WeatherUpdater
    /**
     * Span of the 15-minute nowcasting intervals; when non-null, findForecastPointIndexForGmt
     * tries it before the hour grid.
     */
    private var myNowcastingGmtRange: DateRange? = null
    /**
     * Set by dispose; weatherChange and weatherLoadTaskLaunch return early once it is true.
     */
    internal var myIsDisposed: Boolean = false
    @JvmField
    var onChange: Signal<Event>
    /**
     * Dispatched when a forecast weather load task starts for this location. Passes NewTaskEvent with the WeatherLoadTask.
     */
    @JvmField
    var onNewTask: Signal<Event>
    /**
     * Index of the last nowcasting interval in myForecastIntervals, or -1 when there is none;
     * longterm intervals follow right after it.
     */
    private var myNowcastingEndIndex: Int = 0
    /**
     * Finish callback attached to every CacheRecordsTask started by updateWeather.
     */
    private val onWeatherUpdateFinish: Task2.FinishCallback

    /**
     * Most recently started CacheRecordsTask; updateWeather cancels the previous one, and dispose
     * cancels this one.
     */
    internal var myWeatherUpdateTask: CacheRecordsTask? = null
    val lastResponseProviderId: String?
        get() {
            myThreadController.assertThread()
            return myLastResponseProviderId
        }

    val finishTime: Long
        get() {
            myThreadController.assertThread()
            return myFinishTime
        }

    val gmtRange: DateRange?
        get() {
            myThreadController.assertThread()
            return myGmtRange
        }

    /**
     * Intervals in the order of increasing time.
     */
    val forecastIntervals: List<WeatherInterval>
        get() {
            myThreadController.assertThread()
            return myForecastIntervals
        }

    val longtermUpdateTime: Long
        get() {
            myThreadController.assertThread()
            return myLongtermUpdateTime
        }

    val autoUpdater: WeatherUpdater
        get() {
            myThreadController.assertThread()
            return myAutoUpdater
        }

    /**
     * Runs when the expiration timer elapses, so the flag flips without any new data arriving.
     */
    private val tickExpired = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            setExpired(true)
        }
    }
    /**
     * Forwards WeatherManager's new-task signal; added after a frame in init and removed after a
     * frame in dispose.
     */
    private val onWeatherLoadTaskLaunch = object : Listener<Event> {
        override fun onEvent(e: Event) {
            weatherLoadTaskLaunch(e)
        }
    }
    /**
     * Forwards cache change events to weatherChange, which filters them down to this location's
     * forecast.
     */
    private val onWeatherChange = object : Listener<Event> {
        override fun onEvent(e: Event) {
            weatherChange(e)
        }
    }
    /**
     * Forwards global provider changes, which trigger both a cache rebuild and a fresh load.
     */
    private val onGlobalProviderChange = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            globalProviderChange()
        }
    }

    /**
     * The WeatherManager listeners are registered after a frame on the main thread rather than
     * during construction; dispose removes them in the same way.
     */
    init {
        myThreadController = myLocation.threadController
        myTempYoNumber = YoNumber()
        // Delay and repeat count are placeholders here; updateExpired sets the real delay before
        // each start.
        myExpirationTimer = Timer(1000, 1)
        weatherLink = WeatherLink()
        onChange = Signal()
        onNewTask = Signal()
        myAutoUpdater = WeatherUpdater(myLocation)
        myAutoUpdater.name = "forecast/" + myLocation.name
        myForecastIntervals = ArrayList()
        myExpirationTimer.signal.add(tickExpired)
        SystemContext.instance.mainThreadDispatcher.postAfterFrame(object : Function0<Unit> {
            override fun invoke() {
                WeatherManager.geti().onNewTask.add(onWeatherLoadTaskLaunch)
                WeatherManager.geti().cache.onWeatherChange.add(onWeatherChange)
                WeatherManager.geti().onProviderChange.add(onGlobalProviderChange)
            }
        })
        onWeatherUpdateFinish = ForecastWeatherOnWeatherUpdateFinishClosure(this)
    }

    /**
     * Intervals are 900000 ms (15 min) long and the range is half-open, so for a start of 12:00
     * and a gmt of 12:40 the result is 2,400,000 / 900,000 = 2 by integer division. Throws if the
     * range is null, so callers check it first.
     */
    private fun findFpIndexInNowcasting(gmt: Long): Int {
        val range = myNowcastingGmtRange ?: throw NullPointerException("range is null")
        val start = range.start
        val end = range.end
        return if (gmt < start || gmt >= end) -1 else ((gmt - start) / 900000).toInt()
    }

    /**
     * Rounds the range start down to the hour and takes the floor of the hours elapsed. For
     * example, a start of 09:20 and a gmt of 11:05 give 125 minutes, or 2.08 hours, which selects
     * grid[2]. A time before the start floors to a negative index and yields -1.
     */
    private fun findFpIndexInHourGrid(gmt: Long): Int {
        val range: DateRange = this.longTermGmtRange ?: return -1
        var grid = myHourGrid
        if (grid == null) return -1
        val fromOnTheHour = range.start / 3600000L * 3600000L
        val d = (gmt - fromOnTheHour).toFloat() / 1000f / 60f
        val resultD = d.toDouble() / 60.0
        var index = Math.floor(resultD).toInt()
        return if (index in 0..(grid.size - 1)) {
            grid[index].toInt()
        } else {
            -1
        }
    }

    /**
     * A gmt of 0 means no time and yields -1. A nowcasting index past the end of the list is
     * reported rather than returned, and both that case and -1 fall through to the hour grid.
     */
    fun findForecastPointIndexForGmt(gmt: Long): Int {
        myThreadController.assertThread()
        if (gmt == 0L) return -1

        if (myNowcastingGmtRange != null) {
            val result = findFpIndexInNowcasting(gmt)
            if (result > myForecastIntervals.size - 1) {
                ErrorLogger.put("gmt", DateUtil.formatDateTime(gmt))
                ErrorLogger.put("result", result)
                ErrorLogger.put("myForecastIntervals.size()", myForecastIntervals.size)
                ErrorLogger.put("myForecastIntervals[0]", myForecastIntervals.get(0).toString())
                ErrorLogger.put("myForecastIntervals[size - 1]", myForecastIntervals.get(myForecastIntervals.size - 1).toString())
                ErrorLogger.put("myNowcastingGmtRange", myNowcastingGmtRange?.toString())
                ErrorLogger.report(IllegalStateException("Nowcasting index out of range"))
            } else if (result != -1) {
                return result
            }
        }

        return findFpIndexInHourGrid(gmt)
    }

    /**
     * Returns null whenever no index is found; otherwise the index is used directly into
     * myForecastIntervals.
     */
    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? {
        myThreadController.assertThread()
        val index = findForecastPointIndexForGmt(gmt)
        if (index == -1) return null
        return myForecastIntervals.get(index)
    }

    /**
     * Interpolates toward the next interval's temperature by the elapsed share of this interval.
     * For example, 12:15 in a 12:00–13:00 interval gives a fraction of 0.25, which is passed to
     * YoNumber.interpolate. The last interval, which has no next, returns its own temperature
     * unchanged.
     */
    fun findTemperatureForGmt(gmt: Long): Float {
        myThreadController.assertThread()
        // With no interval for this time, Float.NaN is returned instead of a temperature.
        val interval = findForecastIntervalForGmt(gmt) ?: return Float.NaN
        val weather = interval.weather
        myTempYoNumber.setValue(weather.temperature.value)
        val next = interval.next
        if (next != null) {
            val fraction = (gmt - interval.start).toFloat() / (interval.end - interval.start)
            myTempYoNumber.interpolate(next.weather.temperature, fraction)
        }

        return myTempYoNumber.getValue()
    }

    /**
     * Returns the covering interval's weather as stored, without interpolation.
     */
    fun findWeatherForGmt(gmt: Long): MomentWeather? {
        myThreadController.assertThread()
        val interval = findForecastIntervalForGmt(gmt) ?: return null
        return interval.weather
    }

    /**
     * Find forecast between gmt range.
     */
    fun findForecastIntervals(start: Long, end: Long): List<WeatherInterval> {
        myThreadController.assertThread()
        // Which intervals count as lying between start and end is decided by
        // ForecastWeatherFindForecastIntervalsClosure.
        return ListFilter.filter<WeatherInterval>(myForecastIntervals, ForecastWeatherFindForecastIntervalsClosure(start, end))
    }

    /**
     * Walks the longterm intervals after nowcasting and appends each interval's index once for
     * every hour it spans, so grid[h] is the interval covering hour h after the first longterm
     * hour. For example, index 4 for 06:00–09:00 and index 5 for 09:00–12:00 give [4,4,4,5,5,5].
     * With no intervals, or with only nowcasting intervals, myHourGrid stays null.
     */
    private fun buildHourGrid() {
        myThreadController.assertThread()
        val forecastPointCount = myForecastIntervals.size
        // Longterm intervals begin after the last nowcasting interval; when myNowcastingEndIndex
        // is -1, the walk starts at 0.
        var forecastPointIndex = if (myNowcastingEndIndex != -1) myNowcastingEndIndex + 1 else 0
        if (myForecastIntervals.isEmpty()) return
        if (forecastPointIndex >= myForecastIntervals.size) {
            return
        }

        var grid = ArrayList<Long>()
        // The grid is published before it is filled, so an early break leaves the hours collected
        // so far in place.
        myHourGrid = grid
        // Origin hour number; each interval's expected grid position is its own start hour number
        // minus this value.
        var hourIndex = DateUtil.hourNumber(myForecastIntervals.get(forecastPointIndex).start)
        // More than 500 intervals makes check throw IllegalStateException and aborts the build.
        check(forecastPointCount <= 500 && forecastPointCount >= 0, {"forecastPointCount is too big, value=" + forecastPointCount})
        while (forecastPointIndex < forecastPointCount) {
            val interval = myForecastIntervals.get(forecastPointIndex)
            val from = interval.start
            val end = interval.end
            // A reversed interval stops the whole walk, and later intervals get no grid slots.
            if (from > end) {
                ErrorLogger.put("from", DateUtil.toDisplayString(from))
                ErrorLogger.put("to", DateUtil.toDisplayString(end))
                DebugLog.logException(IllegalStateException("forecast interval, from > to"))
                break
            }
            // Counts the hour boundaries crossed, so an interval from 06:30 to 08:30 contributes 2
            // slots.
            val nhours = DateUtil.hourNumber(end) - DateUtil.hourNumber(from)
            var expectedHourIndex = DateUtil.hourNumber(from) - hourIndex
            // A gap or overlap between intervals is only logged, and the interval is still
            // appended at the current end of the grid.
            if (expectedHourIndex != grid.size.toLong()) {
                ErrorLogger.put("expectedHourIndex", expectedHourIndex)
                ErrorLogger.put("grid.length", grid.size)
                DebugLog.logException(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
            }
            // An interval over 100 hours throws when Debug2 is enabled; otherwise it is logged and
            // contributes no slots.
            if (nhours > 100) {
                ErrorLogger.put("nhours", nhours)
                ErrorLogger.put("from", DateUtil.formatDateTime(from))
                ErrorLogger.put("to", DateUtil.formatDateTime(end))
                ErrorLogger.put("location", myLocation.id)
                ErrorLogger.put("name", myLocation.info?.name)
                val ise = IllegalStateException("nhours is too big")
                if (Debug2.enabled) {throw ise};
                DebugLog.logException(ise)
            } else {
                pushPointIndexToGrid(grid, nhours, forecastPointIndex.toLong())
            }
            forecastPointIndex++
        }
    }

    /**
     * Appends pointIndex nhours times; with nhours at 0 nothing is added, so an interval inside a
     * single hour number gets no slot.
     */
    private fun pushPointIndexToGrid(grid: MutableList<Long>, nhours: Long, pointIndex: Long) {
        myThreadController.assertThread()
        var i: Long = 0
        while (i < nhours) {
            grid.add(pointIndex)
            i++
        }
    }

    /**
     * Scheduled work, the timer and the auto updater are stopped right away. The pending task and
     * the WeatherManager listeners are cleared after a frame on the main thread, matching how init
     * registered them.
     */
    fun dispose() {
        myThreadController.cancelScheduled()
        myIsDisposed = true
        myExpirationTimer.signal.removeListener(tickExpired)
        myExpirationTimer.stop()
        myAutoUpdater.dispose()
        SystemContext.instance.mainThreadDispatcher.postAfterFrame(object : Function0<Unit> {
            override fun invoke() {
                myWeatherUpdateTask?.let {
                    it.cancel()
                    myWeatherUpdateTask = null
                }
                WeatherManager.geti().onNewTask.removeListener(onWeatherLoadTaskLaunch)
                WeatherManager.geti().cache.onWeatherChange.removeListener(onWeatherChange)
                WeatherManager.geti().onProviderChange.removeListener(onGlobalProviderChange)
            }
        })
    }

    /**
     * Starts a cache rebuild for the request. The previous task keeps running until the new task
     * reports its start, and is cancelled then only if it is still running. The start listener
     * also tells the location's weather that an update has begun.
     */
    private fun updateWeather(request: WeatherRequest) {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        val oldTask: CacheRecordsTask? = myWeatherUpdateTask
        var task = CacheRecordsTask(this, request)
        task.onFinishCallback = onWeatherUpdateFinish
        task.onStartSignal.addOnce(object : Listener<Event?> {
            override fun onEvent(event: Event?): Unit {
                var e = (event as TaskEvent).task
                myLocation.weather.weatherUpdateStart(e)
                if (oldTask == null || !oldTask.isRunning) {
                    return
                }

                oldTask.cancel()
            }
        })
        task.start()
        myWeatherUpdateTask = task
    }

    /**
     * Ignored without a main id. Otherwise it rebuilds from the cache, starts a non-manual load
     * with the new provider, and points the auto updater at the same request.
     */
    private fun globalProviderChange() {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        if (myLocation.mainId == null) return
        var request = createRequest()
        updateWeather(request)
        loadWeather(false)
        myAutoUpdater.setRequest(request)
    }

    /**
     * Reacts only to cache changes whose location id matches the main info id and whose request id
     * is "forecast", then rebuilds from the cache.
     */
    private fun weatherChange(e: Event?) {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        if (myIsDisposed) return
        if (myLocation.mainId == null) return
        val event = e as WeatherCache.WeatherChangeEvent
        val locationId = event.locationId
        val requestId = event.requestId
        if (!(locationId == myLocation.mainInfo?.id && requestId == "forecast")) return
        updateWeather(createRequest())
    }

    /**
     * Re-dispatches WeatherManager's new-task events on onNewTask, but only for forecast tasks of
     * this location's main id and only while not disposed.
     */
    private fun weatherLoadTaskLaunch(e: Event?) {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        if (myIsDisposed) return
        if (myLocation.mainId == null) return
        val task = (e as NewTaskEvent).task as WeatherLoadTask
        val request = task.request
        val locationId = request.locationId
        val requestId = request.requestId
        if (!(CoreUtils.areEqual(myLocation.mainInfo?.id, locationId) && requestId == "forecast")) return
        onNewTask.dispatch(NewTaskEvent(task))
    }

    /**
     * Any error on the record is copied into error even when no weather was loaded. The method
     * returns before setting ranges if weather is not loaded, the intervals are empty, or a
     * boundary time is 0. Only a complete record sets the ranges, the update time and the
     * expiration schedule.
     */
    private fun readLongterm(record: WeatherCacheRecord?) {
        myThreadController.assertThread()
        var error = record!!.error
        if (error != null) {
            this.error = error
        }
        var forecastWeatherRecord = record as ForecastWeatherRecord?
        if (!forecastWeatherRecord!!.isWeatherLoaded) {
            return
        }
        myLastResponseProviderId = forecastWeatherRecord.sourceProviderId
        weatherLink = forecastWeatherRecord.link ?: WeatherLink()
        myForecastIntervals = forecastWeatherRecord.intervals
        // At this point myForecastIntervals has already been replaced, so an empty record leaves
        // an empty forecast.
        if (myForecastIntervals.isEmpty()) {
            DebugLog.logSevere("myForecastIntervals are empty, skipped")
            return
        }
        myFinishTime = forecastWeatherRecord.finish
        var firstInterval = myForecastIntervals.get(0)
        var lastInterval = myForecastIntervals.get(myForecastIntervals.size - 1)
        if (firstInterval.start == 0L || lastInterval.end == 0L) {
            ErrorLogger.report(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }
        longTermGmtRange = DateRange(firstInterval.start, lastInterval.end)
        myGmtRange = DateRange(firstInterval.start, lastInterval.end)
        myLongtermUpdateTime = forecastWeatherRecord.updateTime
        updateExpired()
    }

    /**
     * Checks that every nowcasting interval is exactly 15 minutes and starts where the previous
     * one ended. Any violation returns with myNowcastingGmtRange and the interval list left as
     * they were. It then either uses the nowcasting intervals alone or merges them in front of the
     * longterm intervals.
     */
    private fun fillNowcasting(record: WeatherCacheRecord?) {
        myThreadController.assertThread()
        val forecastWeatherRecord = record as ForecastWeatherRecord?
        val myIntervals = forecastWeatherRecord!!.intervals
        if (myIntervals.isEmpty()) return
        val first = myIntervals.get(0)
        val last = myIntervals.get(myIntervals.size - 1)
        if (DateUtil.isZero(first.start) || DateUtil.isZero(last.end)) {
            DebugLog.logException(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
            return
        }
        val current = myLocation.weather.current
        val v = current.weather.visibility
        var previousInterval: WeatherInterval? = null
        for (interval in myIntervals) {
            var length = interval.end - interval.start
            if (length != 900000L) {
                ErrorLogger.put("start", DateUtil.formatDateTime(interval.start))
                ErrorLogger.put("end", DateUtil.formatDateTime(interval.end))
                ErrorLogger.put("lengthMs", length)
                DebugLog.logException(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                return
            }

            if (previousInterval != null && interval.start != previousInterval.end) {
                ErrorLogger.put("start", DateUtil.formatDateTime(interval.start))
                ErrorLogger.put("end", DateUtil.formatDateTime(interval.end))
                ErrorLogger.put("lengthMs", length)
                DebugLog.logException(IllegalStateException("Nowcasting interval start does't match previous end"))
                return
            }

            previousInterval = interval
            var vv = interval.weather.visibility
            // Visibility is filled in only when the current weather has a value and the interval
            // has no raw value of its own. With a current update at 10:00, an interval starting at
            // 10:45 (45 min) gets it but one at 11:15 does not; intervals starting before the
            // update always qualify.
            if (v.isProvided && !vv.raw.isProvided) {
                // copy current visibility to intervals within an hour of the current weather update
                if (interval.start - current.getUpdateTime() <= 3600000) {
                    vv.set(v)
                }
            }
        }

        myNowcastingGmtRange = DateRange(first.start, last.end)
        myNowcastingEndIndex = myIntervals.size - 1
        // Without a longterm range the nowcasting intervals become the whole forecast, and no hour
        // grid is built for them.
        if (longTermGmtRange == null) {
            myGmtRange = myNowcastingGmtRange
            myForecastIntervals = myIntervals
            return
        }

        // Nowcasting intervals come first. Longterm intervals that end before the nowcasting end
        // are dropped, and one that straddles the boundary is copied and clipped to start there;
        // for example, with nowcasting ending at 13:00, 12:00–15:00 becomes 13:00–15:00. Later
        // intervals are kept as they are.
        val array: ArrayList<WeatherInterval> = ArrayList(myIntervals)
        for (existingInterval in myForecastIntervals) {
            if (existingInterval.end < last.end) continue
            if (existingInterval.start < last.end) {
                val clipped = WeatherInterval(existingInterval)
                // The clipped copy is tagged as a forecast interval carrying the longterm update
                // time.
                clipped.requestId = "forecast"
                clipped.updateTime = myLongtermUpdateTime
                clipped.start = last.end
                val longTermGmtRange = this.longTermGmtRange
                if (longTermGmtRange != null) {
                    // Moves the range start along with the clipped interval, so the hour-grid
                    // origin (this start rounded down) matches the first hour buildHourGrid
                    // assigns.
                    longTermGmtRange.start = last.end
                }
                array.add(clipped)
                continue
            }

            array.add(existingInterval)
        }
        myForecastIntervals = array
    }

    /**
     * Rebuilds the forecast from the records loaded by the task.
     */
    internal fun cacheRecordsReady(task: CacheRecordsTask) {
        myThreadController.assertThread()
        // All derived state is cleared first so nothing from a previous build survives. Longterm
        // is read before nowcasting because fillNowcasting merges into its intervals and range,
        // and the grid is built last because it needs myNowcastingEndIndex.
        myGmtRange = null
        myNowcastingGmtRange = null
        longTermGmtRange = null
        myHourGrid = null
        error = null
        myFinishTime = 0
        myForecastIntervals = ArrayList()
        myNowcastingEndIndex = -1
        if (task.nowcastingRecord == null && task.longtermRecord == null) {
            // no cached records
            onChange.dispatch(ValueEvent(Event.CHANGE, Any()))
            return
        }
        if (task.longtermRecord != null) {
            readLongterm(task.longtermRecord)
        }
        // With debug JSON set, the nowcasting record is ignored even if one was loaded.
        if (myDebugJson == null) {
            if (task.nowcastingRecord != null) {
                fillNowcasting(task.nowcastingRecord)
            }
        }
        if (task.longtermRecord != null) {
            // hour grid is used for indexes that are out of nowcasting intervals
            buildHourGrid()
        }
        onChange.dispatch(ValueEvent(Event.CHANGE, Any()))
    }

    /**
     * Starts a forecast load task, or returns the one already running for the same request.
     *
     * @param isManual ignore local and server caches.
     */
    fun loadWeather(isManual: Boolean): WeatherLoadTask {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        val request = createRequest()
        request.ignoreLocalCache = isManual
        request.ignoreServerCache = isManual
        request.manual = isManual
        // An existing task is matched only by location id, "forecast" and provider id, so it is
        // returned even when its cache-ignoring and manual flags differ from isManual.
        var existingTask = WeatherManager.geti().findWeatherTask(request.locationId, "forecast", request.providerId)
        if (existingTask != null) {
            return existingTask
        }
        var task = WeatherLoadTask(request)
        task.start()
        return task
    }

    /**
     * Resolves the provider for the main id and "forecast" through the location manager.
     */
    fun resolveProviderId(): String? {
        return myLocation.locationManager.resolveProviderId(myLocation.mainId, "forecast")
    }

    fun setDebugJson(debugJson: JsonObject?) {
        // Takes effect on the next CacheRecordsTask, which reads the value when it starts.
        myDebugJson = debugJson
        myLocation.delta.all = (true)
    }

    /**
     * Rebuilds from the cache and retargets the auto updater; unlike globalProviderChange, no load
     * task is started here.
     */
    fun locationChange() {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        var request = createRequest()
        updateWeather(request)
        myAutoUpdater.setRequest(request)
    }

    /**
     * Only a real change reaches the updater.
     */
    fun setAutoUpdate(value: Boolean) {
        myThreadController.assertThread()
        if (myIsAutoUpdate == value) return
        myIsAutoUpdate = value
        myAutoUpdater.setEnabled(myIsAutoUpdate)
    }

    /**
     * Clears the expired flag and stops the timer, then returns when the update time is 0 or lies
     * in the future. With an update 10 hours old (36000 s), expireInMs is (50400 − 36000) × 1000 =
     * 14,400,000, so the timer fires in 4 hours plus 1 second; an update older than
     * EXPIRATION_AGE_SEC is marked expired at once.
     */
    private fun updateExpired() {
        myThreadController.assertThread()
        setExpired(false)
        myExpirationTimer.stop()
        if (myLongtermUpdateTime == 0L)
            return
        var seconds = ((DateUtil.now() - myLongtermUpdateTime) / 1000f).toLong()
        if (seconds < 0) return
        var expireInMs = (EXPIRATION_AGE_SEC - seconds) * 1000
        if (expireInMs < 0) {
            setExpired(true)
            return
        }
        // The extra second lets the tick land just past the expiration boundary.
        myExpirationTimer.setDelay(expireInMs + 1000)
        myExpirationTimer.repeatCount = 1
        myExpirationTimer.start()
    }

    fun isExpired(): Boolean {
        myThreadController.assertThread()
        return myIsExpired
    }

    /**
     * Dispatches onChange only when the value actually changes.
     */
    fun setExpired(isExpired: Boolean) {
        myThreadController.assertThread()
        if (myIsExpired == isExpired) return
        myIsExpired = isExpired
        onChange.dispatch(ValueEvent(Event.CHANGE, Any()))
    }

    /**
     * Only records the id and marks the location delta; nothing is reloaded here.
     */
    fun setMainProviderId(newMainProviderId: String?) {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        if (CoreUtils.areEqual(myMainProviderId, newMainProviderId)) return
        myMainProviderId = newMainProviderId
        myLocation.delta.all = (true)
    }

    /**
     * Without a main id the delay is only stored, and later requests pick it up from
     * createRequest.
     */
    fun setDownloadDelay(value: Long) {
        if (myDownloadDelay == value) return
        DebugLog.logInfo("ForecastWeather.setDownloadDelay(), delay=" + value + ", client=" + myLocation.clientItem)
        myDownloadDelay = value
        if (myLocation.mainId == null) return
        var request = createRequest()
        autoUpdater.setRequest(request)
    }

    /**
     * Every request is built for "forecast" with myMainProviderId, then given the download delay
     * and client item.
     */
    private fun createRequest(locationId: String?): WeatherRequest {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        if (locationId == null) throw IllegalArgumentException("locationId is null")
        var request: WeatherRequest = myLocation.locationManager.createWeatherRequest(locationId, "forecast", myMainProviderId)
        request.downloadDelay = myDownloadDelay
        request.clientItem = myLocation.clientItem
        return request
    }

    /**
     * Throws when the location has no main id, which is why the event handlers check mainId before
     * calling it.
     */
    fun createRequest(): WeatherRequest {
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        val mainId = myLocation.mainId ?: throw IllegalArgumentException("myLocation.mainId is null")
        return createRequest(mainId)
    }

    /**
     * Local time of today; falls back to the forecast start when the device clock is off by more than 5 days.
     */
    fun createTodayDate(): Long {
        myThreadController.assertThread()
        val info = myLocation.info ?: throw NullPointerException("location.info is null")
        val timeZone = info.timeZone
        var today = DateUtil.nowAtGmtOffset(timeZone)
        val gmtRange = myGmtRange
        // Both values are local times in the location's zone; Debug2.skipDateCheck turns the
        // fallback off.
        if (gmtRange != null && !Debug2.skipDateCheck) {
            val rangeStart = DateUtil.applyGmtOffset(gmtRange.start, timeZone)
            if (DateUtil.diffDays(rangeStart, today) > 5) {
                DebugLog.logWarning("Date is setWrong on computer probably")
                today = rangeStart
            }
        }
        return today
    }

    /**
     * Counts forecast days from today through the end of the forecast, using the finish time when
     * present. For example, a forecast ending at 12:00 local two days after today is moved back
     * one day, leaving one day between end and today, so the result is 2. A negative result
     * becomes 0, and with no range the count is 0.
     */
    fun findForecastDayCount(): Int {
        myThreadController.assertThread()
        var gmtRange = myGmtRange
        if (gmtRange != null) {
            var end: Long = finishTime
            if (end == 0L) {
                // no finish time, use the end of the range
                end = gmtRange.end
            }
            val tz = myLocation.info?.timeZone ?: throw IllegalStateException("location.info is null")
            end = DateUtil.applyGmtOffset(end, tz)
            val today: Long = createTodayDate()
            if (DateUtil.getHour(end) <= 15) {
                // a forecast ending at 15:00 or earlier does not count its last day
                end -= 86400000L
            }
            // we get difference in days, but we need to take in account the current day, so we add 1 here
            val result = DateUtil.diffDays(end, today).toInt() + 1
            return if (result > 0) result else 0
        }

        return 0
    }

    /**
     * True when any interval is present, whether from nowcasting or longterm.
     */
    fun have(): Boolean {
        myThreadController.assertThread()
        return !myForecastIntervals.isEmpty()
    }

    /**
     * Lists the provider, the expired flag and each interval with its index; unlike the other
     * accessors it does not assert the thread.
     */
    override fun toString(): String {
        var sb: StringBuilder = StringBuilder()
        sb.append("provider=" + myLastResponseProviderId + "\n" +
                "expired=" + isExpired() + "\n")
        var n: Int = myForecastIntervals.size
        for (i in 0 until n) {
            var interval: WeatherInterval = myForecastIntervals.get(i)
            sb.append(i).append("  ").append(interval.toStringShallow()).append("\n\n")
        }
        return sb.toString()
    }

    /**
     * Returns "no" when there are no intervals; otherwise prints the provider, the expired flag
     * and the first interval.
     */
    fun toStringFirstPoint(): String {
        myThreadController.assertThread()
        if (!have()) return "no"
        var sb: String = ("provider=" + myLastResponseProviderId + "\n" +
                "expired=" + isExpired())
        if (!myForecastIntervals.isEmpty()) {
            sb += "\n" +
                    "first point\n" +
                    myForecastIntervals.get(0).toString()
        }
        return sb
    }

    /**
     * Task loads longterm and nowcasting caches.
     */
    internal class CacheRecordsTask(private val myHost: ForecastWeather, internal val myRequest: WeatherRequest) : Task2() {
        /**
         * Each is set from a clone of the loaded record; null when no record was found.
         */
        var longtermRecord: WeatherCacheRecord? = null
        var nowcastingRecord: WeatherCacheRecord? = null
        private val myLocationManager: LocationManager
        private val myResolvedId: String
        private val myClientItem: String?
        private val myIsGeoLocation: Boolean
        private val myProviderId: String?
        private val myCurrentProviderId: String?
        private val myForecastProviderId: String?
        private var myDebugJson: JsonObject? = null

        /**
         * Captures the location's ids and provider ids when the task is created, so later location
         * changes do not affect it; throws if the location has no main info.
         */
        init {
            var location = myHost.myLocation
            myLocationManager = location.locationManager
            myResolvedId = location.mainInfo?.id ?: throw NullPointerException("mainInfo is null")
            myClientItem = location.clientItem
            myIsGeoLocation = location.isMainGeoLocation
            myProviderId = myHost.myMainProviderId
            myCurrentProviderId = location.locationManager.findProviderId(location.mainId, "current")
            myForecastProviderId = location.locationManager.findProviderId(location.mainId, "forecast")
        }

        /**
         * Debug JSON, when present, replaces the cache record. Nowcasting is requested only when
         * the current or forecast provider id equals one of the ids tested below; otherwise the
         * task finishes with just the longterm record. When a record was found, its location id is
         * used for the nowcasting request.
         */
        internal fun onLongtermRecordReady(inputRecord: WeatherCacheRecord?) {
            SystemContext.instance.mainThreadDispatcher.cancelScheduled()
            var cacheRecord = inputRecord
            var debugJson = myDebugJson
            if (debugJson != null) {
                DebugLog.logInfo("myDebugJson is not null")
                var debugRecord = ForecastWeatherRecord(myResolvedId, "forecast", null)
                debugRecord.readWeatherJson(debugJson)
                cacheRecord = debugRecord
            }

            longtermRecord = null
            var locationId = myResolvedId
            if (cacheRecord != null) {
                longtermRecord = WeatherCacheRecord.clone(cacheRecord)
                locationId = cacheRecord.locationId
            }

            if ("foreca-nowcasting" != myCurrentProviderId && "foreca" != myForecastProviderId) {
                // nowcasting is only needed for foreca providers
                mainRecordsReady()
                return
            }

            requestNowcastingRecord(locationId)
        }

        /**
         * Whether or not a nowcasting record arrives, the finish callback always moves on to
         * mainRecordsReady, so a missing record only means no nowcasting.
         */
        private fun requestNowcastingRecord(locationId: String?) {
            SystemContext.instance.mainThreadDispatcher.cancelScheduled()
            var request: WeatherRequest = myLocationManager.createWeatherRequest(locationId, "nowcasting", myProviderId)
            request.clientItem = myClientItem
            var task = WeatherCacheRecordLoadTask(request)
            task.onFinishCallback = object : Task2.FinishCallback {
                override fun onFinish(e: TaskEvent) {
                    var record: WeatherCacheRecord? = task.record
                    if (record != null) {
                        nowcastingRecord = WeatherCacheRecord.clone(record)
                    }

                    mainRecordsReady()
                }
            }
            task.start()
        }

        /**
         * The host's debug JSON is read at start, not at construction. Geo locations take the best
         * transient forecast record through the closure, while other locations request the record
         * for myRequest from the cache.
         */
        override fun doStart() {
            SystemContext.instance.mainThreadDispatcher.cancelScheduled()
            myDebugJson = myHost.myDebugJson
            var cache: WeatherCache = WeatherManager.geti().cache
            if (myIsGeoLocation) {
                myLocationManager.findBestTransientWeatherRecord(true, "forecast",
                        ForecastWeatherCacheRecordsTaskDoStartClosure(this, cache))
                return
            }
            cache.asyncRequestRecord(myRequest, object : WeatherCacheRecord.Callback {
                override fun run(record: WeatherCacheRecord?) {
                    onLongtermRecordReady(record)
                }
            })
        }

        /**
         * A cancelled task finishes neither way. A disposed location ends the task with an error,
         * and every other path calls done.
         */
        private fun mainRecordsReady() {
            SystemContext.instance.mainThreadDispatcher.cancelScheduled()
            if (isCancelled) return
            if (myHost.myLocation.isDisposed) {
                errorFinish(RsError("error", LocaleManager.getString("Error")))
                return
            }

            done()
        }
    }

    companion object {
        private const val INTERVAL_MINUTE_COUNT: Int = 15
        /**
         * Age in seconds (14 hours) after the longterm update time at which updateExpired marks
         * the forecast expired.
         */
        private const val EXPIRATION_AGE_SEC: Long = 50400L
    }
}
