/*
 * Tracks one selected location across two threads. select() and the location-manager listener run
 * on the main dispatcher: they resolve the id, fetch a LocationInfo from LocationInfoCollection
 * and record mainId/mainInfo. They then seal a LocationInfo (the object itself when
 * threadController is paused, otherwise a copy) and post it to threadController, whose block sets
 * id, info, resolvedId and the flags. Changes collect in a lazily created LocationDelta that
 * apply() dispatches through onChange and then clears. Weather changes merge into the same delta,
 * and dispose() unhooks listeners, the main-side ones on a later main frame.
 */
package yo.lib.model.location

import app.core.SystemContext
import app.events.Signal
import app.events.ValueEvent
import rs.lib.mp.Callback
import rs.lib.mp.astro.SunMoonCalculator
import rs.lib.mp.dispatch.ControllerRegistry
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import yo.lib.model.location.weather.LocationWeather
import yo.lib.model.location.weather.LocationWeatherDelta

class Location(val locationManager: LocationManager, @JvmField val clientItem: String) {

    companion object {
        const val ID_HOME = "#home"
    }

    /**
     * Pending changes not yet dispatched; null means nothing is pending, so apply() returns
     * without dispatching.
     */
    private var myDelta: LocationDelta? = null

    @JvmField
    val onChange = Signal<Event>()

    /**
     * It is set with select()
     */
    var id: String? = null
        get() {
            // Thread-side accessors like this one call cancelScheduled on threadController before
            // reading. Main-side ones (mainId, mainInfo, isMainGeoLocation, mainResolvedId) call
            // it on the main thread dispatcher instead.
            threadController.cancelScheduled()
            return field
        }
        private set

    /**
     * Normalized form of the id passed to select(). It is written on the main side and passed to
     * locationManager.resolveId to get the concrete id.
     */
    var mainId: String? = null
        get() {
            SystemContext.instance.mainThreadDispatcher.cancelScheduled()
            return field
        }
        private set

    /**
     * Captured once at construction, so the constructor throws NullPointerException when no
     * current controller is registered.
     */
    val threadController = ControllerRegistry.getCurrentController()
        ?: throw NullPointerException("threadController is null")

    @JvmField
    val name: String = clientItem

    var mainInfo: LocationInfo? = null
        get() {
            SystemContext.instance.mainThreadDispatcher.cancelScheduled()
            return field
        }
        private set

    /**
     * It is set with select()
     */
    var info: LocationInfo? = null
        get() {
            threadController.cancelScheduled()
            return field
        }
        private set

    /**
     * Id returned by resolveId, copied onto the thread side inside a posted block.
     */
    var resolvedId: String? = null
        get() {
            threadController.cancelScheduled()
            return field
        }
        private set

    @JvmField
    val weather = LocationWeather(this)

    var isGeoLocation = false
        get() {
            threadController.cancelScheduled()
            return field
        }
        private set

    var isStubLocation = false
        get() {
            threadController.cancelScheduled()
            return field
        }
        private set

    /**
     * True when the main id is home and geo location is enabled. It is set with select().
     */
    var isMainGeoLocation = false
        get() {
            SystemContext.instance.mainThreadDispatcher.cancelScheduled()
            return field
        }
        private set

    /**
     * Season id of the geo location info, returned by seasonId for a geo location.
     */
    private var geoLocationSeasonId: String? = null

    /**
     * True while listening to location manager changes for the home location.
     */
    private var myIsListeningHomeChange = false

    /**
     * Posted blocks check this first, so work queued before dispose() is dropped. In select() the
     * callback still runs.
     */
    var isDisposed = false

    /**
     * Created on first access, so several writes before apply() land in the same object.
     */
    val delta: LocationDelta
        get() {
            var delta = myDelta
            if (delta != null) return delta
            delta = LocationDelta()
            myDelta = delta
            return delta
        }

    private val onMainInfoChange = object : Listener<Event> {
        override fun onEvent(event: Event) {
            SystemContext.instance.mainThreadDispatcher.cancelScheduled()
            // The cast happens before the disposed check, so the event must carry a
            // LocationInfoDelta.
            val delta = (event as ValueEvent).value as LocationInfoDelta
            if (isDisposed) return
            val info = mainInfo ?: throw IllegalStateException("myMainInfo is null")
            var sent: LocationInfo? = info
            // The main-side object is posted directly only while the controller is paused;
            // otherwise a sealed copy is posted.
            if (!threadController.isPaused) sent = info.copy()
            sent!!.seal()
            threadController.postAfterFrame {
                if (isDisposed) return@postAfterFrame
                // Kotlin != uses equals, so content is copied only when it differs. If info is
                // still null nothing is copied, but infoChange() still dispatches.
                if (this@Location.info != sent) this@Location.info?.setContent(sent!!)
                infoChange()
            }
            // Weather is told on the main side at once, before the posted block runs.
            weather.locationInfoChange(delta)
        }
    }

    /**
     * Updates the home location when the location manager changes.
     */
    private val onLocationManagerChange = object : Listener<Event> {
        override fun onEvent(event: Event) {
            SystemContext.instance.mainThreadDispatcher.cancelScheduled()
            if (isDisposed) return
            val eventItem = (event as ValueEvent).value as LocationManagerDelta
            // Deltas that touch neither all nor home are ignored.
            if (!eventItem.all && !eventItem.home) return
            // mainId is re-resolved on every change; checkNotNull throws IllegalStateException
            // when nothing resolves.
            val id = locationManager.resolveId(mainId)
            checkNotNull(id)
            val mainInfo = LocationInfoCollection.geti().get(id)
            // The listener moves only when the collection returns a different info object, so it
            // is never attached twice.
            if (this@Location.mainInfo != mainInfo) {
                this@Location.mainInfo?.onChange?.removeListener(onMainInfoChange)
                mainInfo.onChange.add(onMainInfoChange)
                this@Location.mainInfo = mainInfo
            }
            val locationManager = locationManager
            var isGeoLocation = false
            // Geo location applies only to ID_HOME with geo location enabled; any other id gives
            // false.
            if (ID_HOME == mainId && locationManager.isGeoLocationEnabled) isGeoLocation = true
            isMainGeoLocation = isGeoLocation
            val seasonId = locationManager.geoLocationInfo.seasonId
            val sent = if (threadController.isPaused) {
                mainInfo
            } else {
                mainInfo.copy()
            }
            sent.seal()
            threadController.postAfterFrame {
                if (isDisposed) return@postAfterFrame
                this@Location.resolvedId = id
                // Unlike onMainInfoChange, this replaces info with a fresh object instead of
                // updating the existing one in place.
                this@Location.info = LocationInfo(ServerLocationInfo()).apply {
                    setContent(sent)
                }
                this@Location.isGeoLocation = isGeoLocation
                geoLocationSeasonId = seasonId
                delta.home = true
                delta.all = true
                apply()
            }
            weather.locationSelected()
        }
    }

    /**
     * Merges weather deltas into the location delta and dispatches it.
     */
    private val onWeatherChange = object : Listener<Event> {
        override fun onEvent(event: Event) {
            threadController.cancelScheduled()
            var eventItem = (event as ValueEvent).value as LocationWeatherDelta
            // If a weather delta is already pending, it is replaced by one with all=true rather
            // than merging the two.
            if (delta.weather != null) {
                eventItem = LocationWeatherDelta()
                eventItem.all = true
            }
            delta.weather = eventItem
            apply()
        }
    }

    internal fun infoChange() {
        threadController.cancelScheduled()
        delta.info = true
        apply()
    }

    /**
     * One calculator is shared by every isNightAtGmt call, and setTime mutates it between calls.
     */
    val sunMoonStateComputer by lazy {
        SunMoonCalculator()
    }

    /**
     * myDelta is cleared before dispatch, so writes made by listeners start a new delta that waits
     * for the next apply().
     */
    fun apply() {
        threadController.cancelScheduled()
        val delta = myDelta ?: return
        val event = ValueEvent(Event.CHANGE, delta)
        myDelta = null
        onChange.dispatch(event)
    }

    /**
     * The weather listener is removed at once. The mainInfo and location-manager listeners are
     * removed only on the main dispatcher's next frame.
     */
    fun dispose() {
        threadController.cancelScheduled()
        val t = this
        isDisposed = true
        weather.onChange.removeListener(onWeatherChange)
        weather.dispose()
        SystemContext.instance.mainThreadDispatcher.postAfterFrame {
            t.mainInfo?.onChange?.removeListener(onMainInfoChange)
            if (t.myIsListeningHomeChange) t.locationManager.onChange.removeListener(t.onLocationManagerChange)
        }
    }
    /**
     * Null until select() has set mainInfo.
     */
    val mainResolvedId: String?
        get() {
            SystemContext.instance.mainThreadDispatcher.cancelScheduled()
            return mainInfo?.id
        }

    val seasonId: String?
        get() {
            threadController.cancelScheduled()
            // For a geo location, the geo season id wins when it is non-null; otherwise the info's
            // season id is used.
            if (isGeoLocation && geoLocationSeasonId != null) return geoLocationSeasonId
            return info?.seasonId
        }

    val isHome: Boolean
        get() = ID_HOME == id

    /**
     * Returns true when the sun's altitude at the info's earth position is below zero at the given
     * time. An altitude of -3 gives true and 0 gives false. Returns false when there is no info or
     * no position.
     */
    fun isNightAtGmt(time: Long): Boolean {
        threadController.cancelScheduled()
        val info = info
        if (info != null) {
            val p = info.earthPosition
            if (p != null) {
                sunMoonStateComputer.setTime(time)
                val point = sunMoonStateComputer.sunPositionAt(p)
                return point.altitude < 0
            }
        }
        return false
    }

    /**
     * Same as the two-argument select, with a callback that does nothing.
     */
    fun select(locationId: String) {
        select(locationId, object: Callback {
            override fun run() {
            }
        })
    }

    fun select(locationId: String, callback: Callback) {
        val t = this
        SystemContext.instance.mainThreadDispatcher.cancelScheduled()
        mainId = LocationUtil.normalizeId(locationId)
        val id = locationManager.resolveId(mainId)
        // resolveId returning null aborts the selection with a RuntimeException before any
        // listener changes.
        if (id == null) throw RuntimeException("resolvedId is null")
        val info = LocationInfoCollection.geti().get(id)
        var isGeoLocation = false
        if (ID_HOME == mainId && locationManager.isGeoLocationEnabled) isGeoLocation = true
        isMainGeoLocation = isGeoLocation
        // Stub location means the manager has no fixedHomeId.
        val isStubLocation = locationManager.fixedHomeId == null
        val seasonId = locationManager.geoLocationInfo.seasonId
        // Throws IllegalStateException for incomplete info. By this point mainId and
        // isMainGeoLocation are already updated, but mainInfo and the listeners are not.
        check(info.isComplete()) { "Location.select(), mainInfo is incomplete, id=" + id + ", skipped" }
        val mainInfo = t.mainInfo
        if (mainInfo != null) mainInfo.onChange.removeListener(t.onMainInfoChange)
        t.mainInfo = info
        if (t.mainInfo != null) t.mainInfo!!.onChange.add(t.onMainInfoChange)
        // This compares the raw locationId, not the normalized mainId.
        val isHome = ID_HOME == locationId
        // Listening toggles only when the home state changes, so selecting home twice adds the
        // listener once.
        if (t.myIsListeningHomeChange != isHome) {
            t.myIsListeningHomeChange = isHome
            if (t.myIsListeningHomeChange) {
                t.locationManager.onChange.add(t.onLocationManagerChange)
            } else {
                t.locationManager.onChange.removeListener(t.onLocationManagerChange)
            }
        }
        var sent: LocationInfo? = info
        if (!t.threadController.isPaused) sent = info.copy()
        sent!!.seal()
        t.threadController.postAfterFrame {
            if (t.isDisposed) {
                callback.run()
                return@postAfterFrame
            }
            // Reselecting the current id only runs the callback; no delta is dispatched.
            if (t.id == locationId) {
                callback.run()
                return@postAfterFrame
            }
            t.id = locationId
            t.resolvedId = id
            // info is null only before the first selection, so the weather listener is attached
            // once.
            if (t.info == null) t.weather.onChange.add(t.onWeatherChange)
            t.info = LocationInfo(ServerLocationInfo()).apply {
                setContent(sent!!)
            }
            t.isGeoLocation = isGeoLocation
            t.isStubLocation = isStubLocation
            t.geoLocationSeasonId = seasonId
            val delta = t.delta
            // all and switched are set together; apply() dispatches them, and then the callback
            // runs.
            delta.all = true
            delta.switched = true
            t.apply()
            callback.run()
        }
        // Called on the main side right away, before the posted block applies the new id.
        t.weather.locationSelected()
    }
}
