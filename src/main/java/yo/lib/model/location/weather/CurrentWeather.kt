/*
 * Keeps the current-conditions weather of one Location filled from the weather cache and flags it
 * as expired once it gets too old. Listeners on WeatherManager's new-task, cache-change and
 * provider-change signals are added after a frame on the main thread dispatcher, and dispose
 * removes them the same way. A cache change, provider change, location change or main provider
 * change runs updateWeather, which starts a CacheRecordTask to read the record; for geo locations
 * it tries the best transient record first. The task's finish callback posts cacheRecordReady to
 * the location's thread controller, which copies the record into weather, restarts the expiration
 * timer and dispatches onChange. Every request here is built by createRequest, which needs the
 * location's mainId.
 */
package yo.lib.model.location.weather

import kotlinx.serialization.json.JsonObject

import app.core.DebugLog
import app.core.SystemContext
import app.events.Signal
import app.events.ValueEvent

import rs.lib.core.ErrorLogger
import rs.lib.core.RsError
import rs.lib.mp.RsRunnable
import rs.lib.mp.dispatch.Controller
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.task.NewTask as NewTaskEvent
import rs.lib.mp.task.Task2 as Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.DateUtil
import rs.lib.mp.time.Timer

import yo.lib.model.location.Location
import yo.lib.model.location.LocationManager
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.WeatherUpdater
import yo.lib.model.weather.cache.CurrentWeatherRecord
import yo.lib.model.weather.cache.WeatherCache
import yo.lib.model.weather.cache.WeatherCacheRecord
import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.weather.model.part.WeatherLink

class CurrentWeather(private val myLocation: Location) {

	private val myThreadController: Controller = myLocation.threadController
	/**
	 * One-shot timer whose delay is recomputed by updateExpired; its tick runs tickExpired, which
	 * marks the weather expired.
	 */
	private val myExpirationTimer = Timer(1000L, 1 /*repeat count*/)
	private val tickExpired: Listener<Event> = object : Listener<Event> {
		override fun onEvent(e: Event?) {
			setExpired(true)
		}
	}
	private val onWeatherLoadTaskLaunch: Listener<Event> = object : Listener<Event> {
		override fun onEvent(e: Event?) {
			weatherLoadTaskLaunch(e)
		}
	}
	private val onWeatherChange: Listener<Event> = object : Listener<Event> {
		override fun onEvent(e: Event?) {
			weatherChange(e)
		}
	}
	private val onGlobalProviderChange: Listener<Event> = object : Listener<Event> {
		override fun onEvent(e: Event?) {
			globalProviderChange()
		}
	}
	/**
	 * Provider chosen by setMainProviderId and passed to createWeatherRequest; null is passed
	 * through as is.
	 */
	private var myMainProviderId: String? = null
	var weatherLink: WeatherLink = WeatherLink()
		private set
	var lastResponseProviderId: String? = null
		private set
	/**
	 * Use the longer expiration age instead of the default one
	 */
	@JvmField
	var presentationSafeExpirationAge = false
	val autoUpdater = WeatherUpdater(myLocation)

	/**
	 * Task started by the latest updateWeather call; the finish callback sets it back to null.
	 */
	private var myWeatherUpdateTask: CacheRecordTask? = null
	@JvmField
	var weather = MomentWeather()

	private var myIsDisposed = false
	private var myIsAutoUpdate = false
	private var myIsExpired = false
	@JvmField
	var onChange = Signal<Event>()
	@JvmField
	var onNewTask = Signal<Event>()

	private var myDebugJson: JsonObject? = null
	/**
	 * Copied into every request by createRequest; changed only through setDownloadDelay.
	 */
	private var myDownloadDelay: Long = 0

	init {
		myExpirationTimer.onTick.add(tickExpired)
		autoUpdater.name = "current/${myLocation.name}"
		// Subscriptions are added only after this post runs, so signals raised before then are not
		// seen.
		SystemContext.getInstance().mainThreadDispatcher.postAfterFrame {
			WeatherManager.instance.onNewTask.add(onWeatherLoadTaskLaunch)
			WeatherManager.instance.cache.onWeatherChange.add(onWeatherChange)
			WeatherManager.instance.onProviderChange.add(onGlobalProviderChange)
		}
	}

	/**
	 * A null record clears weather but leaves weatherLink, lastResponseProviderId and the
	 * expiration state untouched; onChange is dispatched in both branches.
	 */
	private fun cacheRecordReady(record: CurrentWeatherRecord?) {
		myThreadController.cancelScheduled()
		if (record == null) {
			weather.clear()
		} else {
			val momentWeather = record.weather
			lastResponseProviderId = momentWeather.providerId
			weather.setContent(momentWeather)
			val error = record.error
			if (error != null) {
				weather.setError(error)
			}
			weather.apply()
			// A record without a link resets weatherLink to an empty WeatherLink rather than
			// keeping the old one.
			weatherLink = record.weather.link ?: WeatherLink()
			updateExpired()
		}
		val e = ValueEvent(Event.CHANGE, Any())
		onChange.dispatch(e)
	}

	/**
	 * Returns early without mainId because createRequest would throw; otherwise it rereads the
	 * cache, starts a non-manual load and gives the new request to the auto updater.
	 */
	private fun globalProviderChange() {
		SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
		if (myLocation.mainId == null) return
		val request = createRequest()
		updateWeather(request)
		loadWeather(false)
		this.autoUpdater.setRequest(request)
	}

	/**
	 * Clears the expired flag first, so a fresh record always starts as not expired. Example with
	 * the default limit of 10800 s: weather updated 10000 s ago gives (10800 - 10000) * 1000 +
	 * 1000 = 801000 ms until the tick. A zero update time or a timestamp in the future leaves the
	 * timer stopped and the flag false.
	 */
	private fun updateExpired() {
		myThreadController.cancelScheduled()
		setExpired(false)
		myExpirationTimer.stop()

		val updateTime = weather.updateTime.value
		if (DateUtil.isZero(updateTime)) return
		val delta = DateUtil.now() - updateTime
		// Truncates to whole seconds, so a delta of 1999 ms becomes 1 s.
		val ageSec = (delta.toFloat() / 1000f).toLong()
		if (ageSec < 0) return
		val maxAgeSec = if (this.presentationSafeExpirationAge) PRESENTATION_SAFE_EXPIRATION_AGE_SEC else DEFAULT_EXPIRATION_AGE_SEC
		val stationInfo = this.myLocation.info?.stationInfo
		// A personal weather station always uses the 4800 s limit, even when
		// presentationSafeExpirationAge is set.
		val expirationAgeSec = if (stationInfo != null && stationInfo.isPws()) PWS_EXPIRATION_AGE_SEC else maxAgeSec
		var period = (expirationAgeSec - ageSec) * 1000
		if (period < 0) {
			setExpired(true)
			return
		}
		// ageSec can drop up to 999 ms through truncation, so adding 1000 ms keeps the tick from
		// firing before the age limit is reached.
		period += 1000 // one extra second
		myExpirationTimer.setDelay(period)
		myExpirationTimer.setRepeatCount(1)
		myExpirationTimer.start()
	}

	/**
	 * The previous task is cancelled only when the new task signals its start, not here, while
	 * myWeatherUpdateTask switches to the new task at once.
	 */
	private fun updateWeather(request: WeatherRequest) {
		SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
		val oldTask = myWeatherUpdateTask
		val task = CacheRecordTask(this, request)
		task.onFinishCallback = onWeatherUpdateFinish
		task.onStartSignal.addOnce(object : Listener<Event> {
			override fun onEvent(e: Event?) {
				SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
				myLocation.weather.weatherUpdateStart(task)
				if (oldTask != null && oldTask.isRunning) oldTask.cancel()
			}
		})

		this.myWeatherUpdateTask = task
		task.start()
	}

	private fun weatherChange(e: Event?) {
		SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
		if (myIsDisposed) return
		if (myLocation.mainId == null) return
		// Throws ClassCastException if the cache signal ever carries another event type.
		e as WeatherCache.WeatherChangeEvent
		val locationId = e.locationId
		val requestId = e.requestId
		// Only changes for this location's resolved id and the "current" request trigger a reread.
		if (locationId != myLocation.mainInfo?.id || requestId != "current") return
		updateWeather(createRequest())
	}

	private fun weatherLoadTaskLaunch(e: Event?) {
		SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
		if (myIsDisposed) return
		if (myLocation.mainId == null) return
		val task = (e as NewTaskEvent).task as WeatherLoadTask
		val request = task.request
		val locationId = request.locationId
		val requestId = request.requestId
		val providerId = request.providerId
		val id = myLocation.mainInfo?.id
		// Forwards only load tasks for this location and "current" whose provider matches the one
		// the location manager resolves; the task is wrapped in a new NewTask event for onNewTask
		// listeners.
		if (locationId != id
			|| requestId != "current"
			|| providerId != this.myLocation.locationManager.findProviderId(id, "current")) return
		val updatedTaskEvent = NewTaskEvent(task)
		this.onNewTask.dispatch(updatedTaskEvent)
	}

	fun createRequest(): WeatherRequest {
		SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
		// Throws when mainId is null. weatherChange, globalProviderChange and setDownloadDelay
		// check mainId before calling; loadWeather, locationChange and setMainProviderId do not.
		val locationId = this.myLocation.mainId ?: throw IllegalStateException("locationId is null")
		val request = myLocation.locationManager.createWeatherRequest(locationId, "current", myMainProviderId)
		request.downloadDelay = this.myDownloadDelay
		request.clientItem = this.myLocation.clientItem
		return request
	}

	fun dispose() {
		myThreadController.cancelScheduled()
		// The flag is set at once so pending callbacks and tasks stop early; cancelling the task
		// and removing the listeners waits for the posted block.
		myIsDisposed = true
		myExpirationTimer.stop()
		autoUpdater.dispose()
		SystemContext.getInstance().mainThreadDispatcher.postAfterFrame {
			myWeatherUpdateTask?.cancel()
			myWeatherUpdateTask = null
			WeatherManager.instance.onNewTask.removeListener(onWeatherLoadTaskLaunch)
			WeatherManager.instance.cache.onWeatherChange.removeListener(onWeatherChange)
			WeatherManager.instance.onProviderChange.removeListener(onGlobalProviderChange)
		}
	}

	fun getUpdateTime() = this.weather.updateTime.value

	fun have() = this.weather.have

	val isExpired: Boolean
		get() {
			myThreadController.cancelScheduled()
			return myIsExpired
		}

	fun loadWeather(manual: Boolean): WeatherLoadTask {
		SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
		val request = createRequest()
		// A manual load bypasses both the local and the server cache.
		request.ignoreLocalCache = manual
		request.ignoreServerCache = manual
		request.manual = manual
		val locationManager = WeatherManager.instance
		// An existing task for the same location, "current" and provider is returned as is, with
		// its own request flags, so a manual call can be served by a non-manual task.
		return locationManager.findWeatherTask(request.locationId, "current", request.providerId) ?: WeatherLoadTask(request).also { it.start() }
	}

	fun locationChange() {
		SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
		val request = createRequest()
		updateWeather(request)
		this.autoUpdater.setRequest(request)
	}

	fun setAutoUpdate(isAutoUpdate: Boolean) {
		myThreadController.cancelScheduled()
		if (myIsAutoUpdate == isAutoUpdate) return
		myIsAutoUpdate = isAutoUpdate
		this.autoUpdater.setEnabled(isAutoUpdate)
	}

	fun setDebugJson(json: JsonObject?) {
		this.myDebugJson = json
		// The JSON is read only when a CacheRecordTask starts, where it replaces the cached
		// record.
		myLocation.delta.all = true
	}

	fun setDownloadDelay(delay: Long) {
		if (this.myDownloadDelay == delay) return
		DebugLog.logInfo("CurrentWeather.setDownloadDelay(), delay=$delay, client=${myLocation.clientItem}")
		// Without mainId the new delay is not stored, although it has already been logged.
		if (myLocation.mainId == null) return
		this.myDownloadDelay = delay
		val request = createRequest()
		// Only the auto updater gets the new request; no cache reread is started.
		this.autoUpdater.setRequest(request)
	}

	fun setExpired(isExpired: Boolean) {
		myThreadController.cancelScheduled()
		// onChange fires only when the flag actually changes.
		if (myIsExpired == isExpired) return
		myIsExpired = isExpired
		val e = ValueEvent(Event.CHANGE, Any())
		onChange.dispatch(e)
	}

	fun setMainProviderId(providerId: String?) {
		SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
		// Passing the same provider again starts nothing.
		if (myMainProviderId == providerId) return
		myMainProviderId = providerId
		val request = createRequest()
		updateWeather(request)
		this.autoUpdater.setRequest(request)
	}

	override fun toString(): String {
		return "provider=$lastResponseProviderId\nexpired=${isExpired}\n" + weather.toString()
	}

    private val onWeatherUpdateFinish = object: Task.FinishCallback {
		override fun onFinish(e: TaskEvent) {
			SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
			myWeatherUpdateTask = null

			val task = e.task as CacheRecordTask
			// A task that was not successful leaves weather as it is.
			if (!task.isSuccess()) return
			myThreadController.post(object : RsRunnable {
				override fun run() {
					// Checked again inside the post, since dispose can run between posting and
					// running.
					if (myIsDisposed) return
					cacheRecordReady(task.currentRecord)
				}
			})
		}
	}

	/**
	 * Takes the location's resolved id, client item and geo flag when it is constructed, so later
	 * location changes do not affect a running task; construction throws NullPointerException if
	 * mainInfo is null.
	 */
	class CacheRecordTask(private val myHost: CurrentWeather, private val myRequest: WeatherRequest) : Task() {
		var currentRecord: CurrentWeatherRecord? = null
		private val myLocationManager: LocationManager
		private val myClientItem: String?
		private val myResolvedId: String
		private val myIsGeoLocation: Boolean
		private var myDebugJson: JsonObject? = null

		init {
			SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
			val location = myHost.myLocation
			myLocationManager = location.locationManager
			myResolvedId = location.mainInfo?.id ?: throw NullPointerException("location.mainInfo is null")
			myClientItem = location.clientItem
			myIsGeoLocation = location.isMainGeoLocation

		}

		private fun mainRecordReady(record: WeatherCacheRecord?) {
			SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
			var rec = record

			val json = myDebugJson
			if (json != null) {
				// Debug JSON replaces whatever record arrived, including null.
				rec = CurrentWeatherRecord(myResolvedId, "current", null)
				rec.readWeatherJson(json)
			}

			if (rec != null) {
				if (rec !is CurrentWeatherRecord) {
					ErrorLogger.putValue("record", rec.toString())
					ErrorLogger.logException(TypeCastException("record is not CurrentWeatherRecord"))
					// A record of the wrong type finishes the task with currentRecord null, which
					// makes cacheRecordReady clear weather.
					done()
					return
				}
				// Keeps its own clone rather than the cache's instance.
				currentRecord = rec.clone() as CurrentWeatherRecord
			} else {
				// A null record is logged but the task still finishes through done(), again
				// leaving currentRecord null.
				ErrorLogger.logException(RuntimeException("current record is null unexpectedly"))
			}
			if (isCancelled()) return
			// A cancelled task or a disposed host returns without calling done() or errorFinish().
			if (myHost.myIsDisposed) return
			if (myHost.myLocation.isDisposed) {
				errorFinish(RsError("error", LocaleManager.getString("Error")))
				return
			}
			done()

		}

		override fun doStart() {
			SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
			// Read at start, not in init, so debug JSON set after construction is still applied.
			myDebugJson = myHost.myDebugJson
			if (DebugLog.fileLogEnabled) DebugLog.logInfo("CurrentWeather.mainStart(), resolvedId=$myResolvedId")
			val weatherCache = WeatherManager.instance.cache
			// For a geo location, try the best transient record first and fall back to the cache
			if (myIsGeoLocation) {
				myLocationManager.findBestTransientWeatherRecord(true, "current", object : WeatherCacheRecord.Callback {
					override fun run(record: WeatherCacheRecord?) {
						if (record == null)  {
							weatherCache.asyncRequestRecord(myRequest, OnRecordReady())
							return
						}

						mainRecordReady(record)
					}
				})
				return
			}

			weatherCache.asyncRequestRecord(myRequest, OnRecordReady())

		}

		/**
		 * Path for every cache reply, both for non-geo locations and as the fallback when no
		 * transient record exists.
		 */
		private inner class OnRecordReady() : WeatherCacheRecord.Callback  {

			override fun run(record: WeatherCacheRecord?) {

				SystemContext.getInstance().mainThreadDispatcher.cancelScheduled()
				if (DebugLog.fileLogEnabled) DebugLog.logInfo("CurrentWeather.mainStart.callback(), locationResolvedId=$myResolvedId, citem=$myClientItem, record.expired=${record?.isExpired}")
				mainRecordReady(record)
			}
		}
	}

	companion object {
		/**
		 * Limits in seconds: 3 h is 10800, 8 h is 28800, and 80 min for station data is 4800.
		 */
		private const val DEFAULT_EXPIRATION_AGE_SEC = 3 * 60 * 60L
		private const val PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8 * 60 * 60L
		private const val PWS_EXPIRATION_AGE_SEC = 80 * 60L
	}

}
