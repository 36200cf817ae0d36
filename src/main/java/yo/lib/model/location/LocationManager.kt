/*
 * Keeps the app's location state: which location is selected, which one is the fixed home, and an
 * ordered list of recent location ids in which favorites always come first. It also turns "#home"
 * and other ids into concrete ids, chooses weather providers and builds weather requests for them.
 * Geo-location and IP-location results feed into how "#home" resolves. Each change sets flags on
 * one shared LocationManagerDelta through requestDelta(), and nothing reaches listeners until
 * apply() posts that delta to the main thread for onChange. The geo monitor is a lateinit field,
 * so it must be assigned before start(), dispose() or the weather search run.
 */
package yo.lib.model.location

import android.content.Context
import android.text.TextUtils
import app.core.DebugLog
import app.core.SystemContext as RsSystemContext
import app.events.Signal
import app.events.ValueEvent
import app.jsonload.JsonUtil
import app.core.util.filter
import java.util.Collections
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import rs.lib.core.Debug2
import rs.lib.core.ErrorLogger
import rs.lib.mp.RsRunnable
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.Timer
import rs.lib.util.CoreUtils
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.model.location.geo.GeoLocationInfo
import yo.lib.model.location.geo.IGeoLocationMonitor
import yo.lib.model.server.LandscapeServer
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherRequest
import yo.lib.model.weather.cache.WeatherCacheRecord

/**
 * Every public member calls assertThread(), but the check only runs after
 * setMainThreadProtectionEnabled(true).
 */
class LocationManager() {

    @JvmField
    var onChange = Signal<Event>()

    @JvmField
    var onRecentMoved = Signal<RecentMoved>()
    /**
     * Either current location or one of remembered favorite locations
     */
    var selectedId: String = "#home"
        get() {
            assertThread()
            return field
        }
        /**
         * Only selectLocation and readFavoriteLocationsJson write this, and the stored value may
         * be the unresolved "#home" rather than a concrete id.
         */
        private set(value) {
            assertThread()
            field = value
        }

    /**
     * Stays null until a home is first chosen. resolveId uses it after the geo-location and before
     * the IP location.
     */
    internal var myFixedHomeId: String? = null
    /**
     * Accessing this before the first assignment through geoLocationMonitor throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var myGeoLocationMonitor: IGeoLocationMonitor
    val geoLocationInfo = GeoLocationInfo()
    private var myIpLocationInfo: IpLocationInfo? = null
    /**
     * Set by startIpLocationDetectTask and cleared when that task finishes successfully or when
     * dispose() runs.
     */
    internal var myIpLocationDetectTask: LocationInfoDownloadTask? = null
    /**
     * Null means no change is pending. requestDelta() creates it lazily and apply() takes it and
     * clears it.
     */
    private var myDelta: LocationManagerDelta? = null
    /**
     * Ordered list: all favorites form a prefix and non-favorites follow, with the most recently
     * used non-favorite first. Every id in it should have an entry in myRecentLocationMap.
     */
    private var myRecentLocations: MutableList<String> = ArrayList()
    /**
     * When enabled, "#home" resolves to the last geo-location.
     */
    internal var myIsGeoLocationEnabled = false
    /**
     * Holds each recent id's favorite flag. It is kept in step with myRecentLocations by every
     * method that edits recents.
     */
    private val myRecentLocationMap = HashMap<String, RecentLocation>()

    /**
     * Defaults to 15000 m, i.e. 15 km.
     */
    internal var myTransientWeatherRadiusMeters = 15000L
    /**
     * Records whether onLastGeoLocationChange is attached to the monitor.
     * updateGeoLocationWatching compares it with myIsGeoLocationEnabled so that it never attaches
     * twice.
     */
    private var myIsMonitoringGeoLocation = false
    private val myContext: Context
    /**
     * Created with a 60000 ms (one minute) period by start() and stopped by dispose().
     */
    private var myLiveTimer: Timer? = null
    /**
     * Off by default, so assertThread() does nothing until this is switched on.
     */
    private var myIsMainThreadProtectionEnabled: Boolean = false

    var geoLocationMonitor: IGeoLocationMonitor
        get() {
            assertThread()
            return myGeoLocationMonitor
        }
        set(monitor) {
            assertThread()
            // The first assignment just stores the monitor. A later one disposes the old monitor
            // before swapping, and assigning the same instance does nothing.
            if (!::myGeoLocationMonitor.isInitialized) {
                myGeoLocationMonitor = monitor
                return
            }
            if (myGeoLocationMonitor === monitor) return
            myGeoLocationMonitor.dispose()
            myGeoLocationMonitor = monitor
        }

    var fixedHomeId: String?
        get() {
            assertThread()
            return myFixedHomeId
        }
        set(value) {
            assertThread()
            // Setting the current value again returns early, so no delta flag is raised.
            if (CoreUtils.areEqual(myFixedHomeId, value)) return
            CoreUtils.assertNotNull(value, "Setting fixedHomeId to null")
            if (value == null) {
                DebugLog.logSevere("setFixedHomeId(), myFixedHomeId is null")
            }
            val oldHomeId = myFixedHomeId
            myFixedHomeId = value
            // Replacing an existing home pushes the old home into recents and asks for a full
            // refresh. The very first home only raises the home flag.
            if (value != null && oldHomeId != null) {
                putToRecents(oldHomeId)
                requestDelta().all = true
            }

            requestDelta().home = true
        }

    var isGeoLocationEnabled: Boolean
        get() {
            assertThread()
            return myIsGeoLocationEnabled
        }
        set(value) {
            assertThread()
            if (myIsGeoLocationEnabled == value) return

            myIsGeoLocationEnabled = value

            // Toggling this changes what resolveId("#home") returns, so home is flagged, and the
            // geo listener is attached or detached to match.
            requestDelta().home = true
            updateGeoLocationWatching()
        }

    val ipLocationDetectTask: LocationInfoDownloadTask?
        get() {
            assertThread()
            return myIpLocationDetectTask
        }

    fun isIpLocationDetectTaskPending(): Boolean {
        assertThread()
        // Having no task counts as not pending.
        return myIpLocationDetectTask?.isRunning() ?: false
    }

    val ipLocationInfo: IpLocationInfo?
        get() {
            assertThread()
            return myIpLocationInfo
        }

    val lastGeoLocationId: String?
        get() {
            assertThread()
            return geoLocationInfo.getLocationId()
        }

    val liveTimer: Timer?
        get() {
            assertThread()
            return myLiveTimer
        }

    val recentLocation: String?
        get() {
            assertThread()
            // Index 0 is a favorite whenever any favorite exists, because favorites lead the list.
            return if (myRecentLocations.isEmpty()) null else myRecentLocations[0]
        }

    val recentLocations: List<String>
        get() {
            assertThread()
            // A read-only view of the live list, so later edits show through it.
            return Collections.unmodifiableList(myRecentLocations)
        }

    val isFixedHomeDefined: Boolean
        get() = myFixedHomeId != null

    fun setMainThreadProtectionEnabled(value: Boolean) {
        myIsMainThreadProtectionEnabled = value
    }

    /**
     * Runs on each geo-location change. On first start (no home yet) it adopts the detected
     * location as home and flags the home and lastGeoLocation changes. With geo-location enabled,
     * "#home" resolves to the new geo id, so home is flagged. apply() then posts whatever was
     * flagged.
     */
    private val onLastGeoLocationChange = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            assertThread()
            if (myFixedHomeId == null) {
                //if no home(first start)
                val locationId = geoLocationInfo.getLocationId()
                val info = LocationInfoCollection.geti().get(locationId)
                addFirstAutoDetectedLocation(info)
                requestDelta().home = true
                requestDelta().lastGeoLocation = true
            }
            if (myIsGeoLocationEnabled) {
                requestDelta().home = true
            }
            apply()
        }
    }

    private val onIpLocationDetectFinish = object : Listener<Event> {
        override fun onEvent(e: Event?) {
            assertThread()
            val task = (e as TaskEvent).task as LocationInfoDownloadTask
            // On cancel or error it returns early, which leaves the listener attached and
            // myIpLocationDetectTask still set.
            if (task.isCancelled()) return
            if (task.getError() != null) {
                DebugLog.logSevere("ipLocationDetect task error...\n" + task.getError())
                return
            }
            task.onFinishSignal.removeListener(this)
            myIpLocationDetectTask = null
            val resolved = task.getInfo() ?: throw IllegalStateException("Required value was null.")
            // startIpLocationDetectTask only starts when no IP info is known, so IP info that
            // arrives while the task runs makes this throw.
            if (myIpLocationInfo != null) {
                throw IllegalStateException("IpLocation is not null, log..." + "\n" + DebugLog.getLogBuffer())
            }
            var ipLocationInfo = IpLocationInfo()
            ipLocationInfo.setLocationId(resolved.serverInfo.getId())
            myIpLocationInfo = ipLocationInfo
            DebugLog.logInfo("ip location detected...\n" + resolved)
            // The detected location gets a fixed landscape id and the auto-detected mark, and its
            // info is applied. Then invalidate() and apply() post a full refresh.
            resolved.setLandscapeId("com.yowindow.village")
            resolved.isAutoDetected = true
            resolved.apply()
            invalidate()
            apply()
        }
    }


    init {
        assertThread()
        // Reads the application context once, when the manager is built.
        this.myContext = RsSystemContext.geti().context
    }

    private fun assertThread() {
        if (!myIsMainThreadProtectionEnabled) return
        RsSystemContext.geti().mainThreadController.assertThread()
    }

    /**
     * For a district, the landscape default goes on the parent city's info, while the home id
     * stays the district's own id. A landscape other than the fixed village id is replaced by
     * "#global". Selection happens with selectOnly=true, so "#home" never enters recents. A null
     * info only does the selection, which is skipped if "#home" is already selected.
     */
    fun addFirstAutoDetectedLocation(info: LocationInfo?) {
        assertThread()
        if (info != null) {
            info.isAutoDetected = true
            val id = info.id
            val serverInfo = info.serverInfo
            var homeInfo: LocationInfo = info
            if (serverInfo.isDistrict) {
                val cityId = serverInfo.cityId ?: throw IllegalStateException("Required value was null.")
                homeInfo = LocationInfoCollection.geti().get(cityId)
            }
            if ("com.yowindow.village" != homeInfo.landscapeId) {
                homeInfo.setLandscapeId("#global")
            }
            fixedHomeId = id
        }
        selectLocation("#home", true)
    }

    /**
     * Returns true when a delta was pending. Once it is handed off, changes made before the posted
     * runnable runs go into a new delta and are dispatched separately.
     */
    fun apply(): Boolean {
        assertThread()
        val mainThreadController = RsSystemContext.geti().mainThreadController
        val delta = myDelta
        if (delta != null) {
            myDelta = null
            // dispatch later on the main thread
            mainThreadController.post(object : RsRunnable {
                override fun run() {
                    dispatchOnChange(delta)
                }
            })
            return true
        }
        return false
    }

    fun clearRecents() {
        assertThread()
        myRecentLocations.clear()
        myRecentLocationMap.clear()
        // Only flags a full refresh; listeners hear of it on the next apply().
        invalidate()
    }

    fun createWeatherRequest(location: String?, requestId: String?): WeatherRequest {
        assertThread()
        // Passing a null provider makes the three-argument overload choose one through
        // findProviderId.
        return createWeatherRequest(location, requestId, null)
    }

    fun discardIpLocationInfo() {
        assertThread()
        myIpLocationInfo = null
    }

    /**
     * The monitor must be initialized, since it is disposed without a check. The listener is
     * detached first so the disposed monitor cannot call back.
     */
    fun dispose() {
        assertThread()
        if (myIsMonitoringGeoLocation) {
            myGeoLocationMonitor.onLastGeoLocationChange.removeListener(onLastGeoLocationChange)
            myIsMonitoringGeoLocation = false
        }
        myGeoLocationMonitor.dispose()
        if (myIpLocationDetectTask != null) {
            myIpLocationDetectTask!!.cancel()
            myIpLocationDetectTask = null
        }
        if (myLiveTimer != null) {
            myLiveTimer!!.stop()
            myLiveTimer = null
        }
    }

    /**
     * With no visited geo-locations it asks the cache for the resolved home weather. Otherwise it
     * searches the visited ids through deepFindBestTransientWeatherRecord, starting at the last
     * index and moving down. For example, 3 visited ids start the search at index 2.
     */
    fun findBestTransientWeatherRecord(isUiThread: Boolean, requestId: String, callback: WeatherCacheRecord.Callback) {
        assertThread()
        val visitedLocationIds = myGeoLocationMonitor.getVisitedLocationIds()
        val locationCount = visitedLocationIds!!.size
        if (locationCount == 0) {
            val locationId = resolveHomeId()
            val request = createWeatherRequest(locationId, requestId)
            if (DebugLog.fileLogEnabled) {
                DebugLog.logInfo("No geo-locations found, looking for resolved home weather, request...\n" + request)
            }
            val weatherCache = WeatherManager.geti().getCache()
            weatherCache.asyncRequestRecord(request, LocationManagerFindBestTransientWeatherRecordClosure(callback))
            return
        }

        if (DebugLog.fileLogEnabled) {
            DebugLog.logInfo("Start searching for best weather in visited geo-locations, requestId=" + requestId + "...")
        }
        deepFindBestTransientWeatherRecord(isUiThread, requestId, locationCount - 1, LocationManagerFindBestTransientWeatherRecordClosure2(callback))
    }

    /**
     * Returns the short ids of landscape items that have a LandscapeInfo not yet marked notified;
     * items without info are skipped. markAllLandscapesNotified later sets the flag on those same
     * items.
     */
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        assertThread()
        if (locationId == null) {
            return arrayOf()
        }
        val locationInfo = LocationInfoCollection.geti().get(locationId)
        val items = locationInfo.serverInfo.landscapeItems
        if (items == null || items.isEmpty()) {
            return arrayOf()
        }
        val result = ArrayList<String>()
        for (item in items) {
            val fileName = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId)
            val info = LandscapeInfoCollection.geti().get(fileName)
            if (info == null || info.isNotified) continue
            result.add(item.shortId!!)
        }
        return result.toTypedArray()
    }

    /**
     * Works on the city's info. A station-backed "#home" gets the station's current provider, then
     * the location's own choice is tried, then the WeatherManager default when the client picks
     * the provider. Example: a "forecast" lookup that yields "nws" for a non-USA city returns
     * "yrno" instead.
     */
    fun findProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        var cityId = resolveCityId(locationId)
        var info = LocationInfoCollection.geti().getOrNull(cityId) ?: return null
        // This compares the raw id, so an id that only resolves to home does not take the station
        // shortcut.
        if (CoreUtils.areEqual(locationId, "#home") && "current" == requestId && info.stationInfo != null) {
            return info.getProviderId("current")
        }
        var result = info.getProviderId(requestId)
        if (result == null && WeatherManager.geti().isClientDictatesProvider(requestId)) {
            result = WeatherManager.geti().resolveProviderId(requestId)
        }

        // The swap applies only when the city is outside the USA; USA cities keep "nws".
        if ("forecast" == requestId && "nws" == result) {
            return if (!info.isUsa) "yrno" else result
        }

        return result
    }

    fun isFavorite(locationId: String?): Boolean {
        assertThread()
        return (myRecentLocationMap.get(locationId) as RecentLocation).isFavorite
    }

    fun hasRecent(locationId: String?): Boolean {
        assertThread()
        // A null id counts as not recent.
        return locationId != null && myRecentLocations.contains(locationId)
    }

    /**
     * Only marks the pending delta; nothing is dispatched until apply().
     */
    fun invalidate() {
        assertThread()
        val delta = requestDelta()
        delta.all = true
    }

    /**
     * Marks each not-yet-notified landscape item and applies its info, then applies the collection
     * once at the end.
     */
    fun markAllLandscapesNotified(locationId: String?) {
        assertThread()
        if (locationId == null) return
        val locationInfo = LocationInfoCollection.geti().get(locationId)
        val items = locationInfo.serverInfo.landscapeItems
        if (items == null || items.isEmpty()) return
        for (item in items) {
            val fileName = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId)
            val info = LandscapeInfoCollection.geti().get(fileName) ?: continue
            if (info.isNotified) continue //skip as already notified previously
            info.isNotified = true
            info.apply()
        }
        LandscapeInfoCollection.geti().apply()
    }

    /**
     * Bulk seeding: it requires both recents structures to be empty, marks every id a favorite and
     * keeps the input order. Duplicates throw in debug builds and are skipped otherwise. No delta
     * is raised.
     */
    fun putToRecents(recents: List<String>) {
        assertThread()
        DebugLog.logDebugFormat(LOG_TAG, "putToRecents: %d", recents.size)
        if (!(myRecentLocations.isEmpty() && myRecentLocationMap.isEmpty())) {
            throw IllegalStateException("Recents NOT empty")
        }
        for (locationId in recents) {
            if (myRecentLocations.contains(locationId)) {
                if (Debug2.isDebug) {
                    throw IllegalStateException("Duplicate location " + locationId)
                }
                continue
            }
            myRecentLocations.add(locationId)
            myRecentLocationMap[locationId] = RecentLocation(true)
        }
    }

    /**
     * Restores home, selection, geo state and IP state. The fields are read in an order that
     * resolveId depends on: geo-enabled and geo info come before the selected id is resolved. The
     * result is a full-refresh delta, which listeners only see after apply().
     */
    fun readFavoriteLocationsJson(json: JSONObject?) {
        assertThread()
        if (json == null) return
        // Clearing the home first means the fixedHomeId setter below sees no old home, so nothing
        // is pushed into recents.
        myFixedHomeId = null
        // The field is written directly, so updateGeoLocationWatching is not called here; start()
        // attaches the listener later if it is enabled.
        myIsGeoLocationEnabled = JsonUtil.getBoolean(json, "geoLocationEnabled", false)

        var geoLocationJ: JSONObject? = if (json.has("geoLocation")) json.getJSONObject("geoLocation") else null

        var lastGeoLocationJ: JSONObject? = if (json.has("lastGeoLocation")) json.getJSONObject("lastGeoLocation") else null
        // Geo info is read and applied only when at least one of the two keys is present.
        if (!(geoLocationJ == null && lastGeoLocationJ == null)) {
            geoLocationInfo.readJson(geoLocationJ, lastGeoLocationJ)
            geoLocationInfo.apply()
        }

        if (json.has("ipLocation")) {
            var ol = json.getJSONObject("ipLocation")
            // An existing IpLocationInfo is reused and overwritten, not replaced.
            if (myIpLocationInfo == null) {
                myIpLocationInfo = IpLocationInfo()
            }
            myIpLocationInfo!!.readJson(ol)
        }

        var homeLocationId = JsonUtil.getString(json, "homeLocationId")
        if (homeLocationId != null) {
            val info = LocationInfoCollection.geti().get(homeLocationId)
            if (info != null) {
                try {
                    // Going through the setter raises the home flag; the recents branch cannot run
                    // because the old value was cleared above.
                    fixedHomeId = homeLocationId
                } catch (e: DuplicateRecentLocationException) {
                    DebugLog.logThrowable(e)
                    ErrorLogger.logException(e)
                }

            } else {
                DebugLog.logSevere("home not found in LocationInfoCollection, homeId=" + homeLocationId)
            }
        }

        var selectedId = JsonUtil.getString(json, "selectedId")
        if (selectedId != null) {
            // The stored value may be "#home", so it is resolved before the lookup. If the lookup
            // fails, the selection falls back to the fixed home, or to "#home" when there is none.
            var resolvedSelectedId = resolveId(selectedId)
            val info = LocationInfoCollection.geti().getOrNull(resolvedSelectedId)
            if (info == null) {
                DebugLog.logSevere("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedSelectedId)
                selectedId = myFixedHomeId ?: "#home"
            }
            // The unresolved id is stored, so a saved "#home" keeps following home changes.
            this.selectedId = selectedId
        }

        val delta = requestDelta()
        delta.all = true
        myDelta = delta
    }

    @Throws(JSONException::class)
    fun readRecentLocationsJson(json: JSONObject?) {
        assertThread()
        readRecentLocationsJson(json, false)
    }

    /**
     * remove() drops only the first occurrence. In release builds any leftover copies are filtered
     * out by rebuilding the list, then the map entry goes and the recents flag is raised.
     */
    fun removeRecent(locationId: String) {
        assertThread()
        DebugLog.logDebugFormat(LOG_TAG, "removeRecent: %s", locationId)
        myRecentLocations.remove(locationId)
        if (Debug2.isDebug && myRecentLocations.contains(locationId)) {
            throw DuplicateRecentLocationException("Location was NOT removed " + locationId)
        }
        if (myRecentLocations.contains(locationId)) {
            myRecentLocations = filter(myRecentLocations, LocationManagerRemoveRecentClosure(locationId))
        }
        myRecentLocationMap.remove(locationId)
        val delta = requestDelta()
        delta.recents = true
    }

    /**
     * Repeated calls within one batch return the same object, so flags set by different methods
     * add up until apply() takes it.
     */
    fun requestDelta(): LocationManagerDelta {
        assertThread()
        var delta = myDelta
        if (delta == null) {
            delta = LocationManagerDelta()
        }
        myDelta = delta
        return delta
    }

    /**
     * Resolves "#home" first. An id with no LocationInfo is reported with the original id attached
     * and yields null.
     */
    fun resolveCityId(locationId: String?): String? {
        assertThread()
        val resolvedLocationId = resolveId(locationId)
        val info = LocationInfoCollection.geti().getOrNull(resolvedLocationId)
        if (info == null) {

            ErrorLogger.setKey("locationId", locationId)
            ErrorLogger.logException(IllegalStateException("location not found for id"))

            return null
        }
        return info!!.resolveCityId()
    }

    /**
     * Uses the city's server-side provider, or the WeatherManager default for the request id. It
     * throws when the city cannot be resolved.
     */
    fun resolveDefaultProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        var cityId:String = resolveCityId(locationId) ?: throw IllegalStateException("Required value was null.")
        var info = LocationInfoCollection.geti().get(cityId)
        var temp = info.serverInfo.getProviderId(requestId)
        temp = temp ?: WeatherManager.geti().resolveProviderId(requestId)
        return temp
    }

    /**
     * Resolves "#home" id to one of available locations.
     * Note that list of recent locations does not contain home location.
     */
    fun resolveHomeId(): String {
        assertThread()
        return resolveId("#home")!!
    }

    /**
     * Resolves locationId to be fully resolved string id that does not depend on current state.
     */
    fun resolveId(locationId: String?): String? {
        assertThread()
        if (locationId == null) {
            return null
        }

        // Precedence for "#home": the last geo id when geo-location is enabled and known, then the
        // fixed home, then the IP location, then a hard-coded id. Example: geo enabled with no geo
        // id yet and fixed home "X" gives "X".
        if ("#home" == locationId) {
            if (myIsGeoLocationEnabled) {
                val lastGeoLocationId = this.geoLocationInfo.getLocationId()
                if (lastGeoLocationId != null) {
                    return lastGeoLocationId
                }
            }

            if (myFixedHomeId != null) {
                return myFixedHomeId
            }

            if (myIpLocationInfo != null) {
                // base location was not found, "fallback" to IP at least
                return myIpLocationInfo!!.getLocationId()
            }

            return "2640729"
        }
        // Any id other than "#home" is only normalized.
        return LocationUtil.normalizeId(locationId)
    }

    /**
     * Tries in turn: findProviderId, the WeatherManager setting for the request, the city's server
     * provider, the USA forecast provider for USA cities, and finally the WeatherManager resolver.
     * The nws-outside-USA swap is applied last.
     */
    fun resolveProviderId(locationId: String?, requestId: String): String? {
        assertThread()
        var cityId = resolveCityId(locationId) ?: throw IllegalStateException("Required value was null.")
        var info:LocationInfo = LocationInfoCollection.geti().get(cityId)

        var result = findProviderId(locationId, requestId)
        if (result == null) {
            result = WeatherManager.geti().getProviderId(requestId)
        }

        if (result == null) {
            result = info.serverInfo.getProviderId(requestId)
        }

        if (result == null && "forecast" == requestId && info.isUsa) {
            result = WeatherManager.geti().usaForecastProviderId
        }

        if (result == null) {
            result = WeatherManager.geti().resolveProviderId(requestId)
        }

        if ("forecast" == requestId && "nws" == result) {
            return if (!info.isUsa) "yrno" else result
        }
        return result
    }

    /**
     * Selects "#home" without touching recents, then changes the fixed home, which pushes the
     * previous home into recents.
     */
    fun selectHomeLocation(info: LocationInfo) {
        assertThread()
        val homeLocationId = info.id
        selectLocation("#home", true)
        fixedHomeId = homeLocationId
    }

    fun selectLocation(id: String) {
        assertThread()
        selectLocation(id, false)
    }

    /**
     * Toggles the favorite flag and moves the entry to the favorites boundary. Example: [A*, B*,
     * C, D] with D favorited gives [A*, B*, D*, C] and RecentMoved(3, 2). Unfavoriting A instead
     * gives [B*, A, C, D] and RecentMoved(0, 1).
     */
    fun setFavoriteLocation(locationId: String, newValue: Boolean) {
        assertThread()
        DebugLog.logDebugFormat(LOG_TAG, "setFavoriteLocation: %s, %b", locationId, newValue)
        if ("#home" == locationId) {
            throw RuntimeException("Home location not allowed in favorites")
        }
        var resolvedLocationId = resolveId(locationId)!!

        if (TextUtils.isEmpty(resolvedLocationId)) {
            ErrorLogger.logException(IllegalStateException("locationId can't be null or empty"))
        }

        if (!myRecentLocationMap.containsKey(resolvedLocationId)) {
            throw RuntimeException("unknown location id" + resolvedLocationId)
        }
        val location: RecentLocation = myRecentLocationMap.get(resolvedLocationId)!!
        if (location.isFavorite == newValue) return
        location.isFavorite = newValue
        val oldIndex = myRecentLocations.indexOf(resolvedLocationId)
        // The entry leaves the list before the boundary is searched, so its own new flag cannot
        // shift the boundary.
        myRecentLocations.remove(resolvedLocationId)
        val lastFavoriteLocationIndex = findLastFavoriteLocationIndex()
        val ind = if (lastFavoriteLocationIndex >= 0) lastFavoriteLocationIndex + 1 else 0
        val contains = myRecentLocations.contains(locationId)
        if (Debug2.isDebug) {
            if (contains) {
                throw IllegalStateException("Duplicate location " + locationId)
            }
        }
        if (!contains) {
            myRecentLocations.add(ind, resolvedLocationId)
        }
        onRecentMoved.dispatch(RecentMoved(oldIndex, ind))
        val delta = requestDelta()
        // Raises the selection flag, not the recents flag.
        delta.selection = true
    }

    fun setTransientWeatherRadiusMeters(value: Long) {
        assertThread()
        if (myTransientWeatherRadiusMeters == value) {
            return
        }
        myTransientWeatherRadiusMeters = value
    }

    /**
     * Needs the geo monitor set. It attaches the geo listener when geo-location is enabled and
     * starts the one-minute live timer.
     */
    fun start() {
        assertThread()
        updateGeoLocationWatching()

        val timer = Timer(60000)
        timer.start()
        myLiveTimer = timer
    }

    /**
     * Throws when the IP location is already known. The "auto" request runs as a task whose finish
     * is handled by onIpLocationDetectFinish.
     */
    fun startIpLocationDetectTask(): LocationInfoDownloadTask {
        assertThread()
        if (myIpLocationInfo != null) {
            throw IllegalStateException("myIpLocationInfo is already known")
        }
        val request = ServerLocationInfoRequest("auto")
        request.clientItem = "IpLocationDetectTask"
        val task = LocationInfoDownloadTask(request, this)
        task.setName("IpLocationDetectTask")
        task.onFinishSignal.add(onIpLocationDetectFinish)
        task.start()
        myIpLocationDetectTask = task
        return task
    }

    fun updateWeatherFromCache(locationId: String?, requestId: String?) {
        assertThread()
        val request = createWeatherRequest(locationId, requestId)
        val weatherCache = WeatherManager.geti().getCache()
        // No callback is given, so the cache handles the record on its own.
        weatherCache.asyncRequestRecord(request, null)
    }

    /**
     * Writes only the "geoLocation" key for geo info, although readFavoriteLocationsJson also
     * accepts "lastGeoLocation". IP info is written only when known.
     */
    fun writeFavoriteLocationsJson(json: JSONObject?) {
        assertThread()
        JsonUtil.putBoolean(json, "geoLocationEnabled", myIsGeoLocationEnabled)
        JsonUtil.putString(json, "homeLocationId", myFixedHomeId)
        JsonUtil.putString(json, "selectedId", selectedId)
        val m = JSONObject()
        geoLocationInfo.writeJson(m)
        JsonUtil.putObject(json, "geoLocation", m)
        if (myIpLocationInfo != null) {
            val s = JSONObject()
            myIpLocationInfo!!.writeJson(s)
            JsonUtil.putObject(json, "ipLocation", s)
        }
    }

    fun writeRecentLocationsJson(json: JSONObject?) {
        assertThread()
        DebugLog.logDebugFormat(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size)
        val array = JSONArray()
        // The array is attached first and filled after; the JSON object holds the same array
        // instance, so the entries still end up in it.
        JsonUtil.putArray(json, "location", array)
        val count = myRecentLocations.size
        for (i in 0..count - 1) {
            val locId = myRecentLocations[i]
            val location = myRecentLocationMap[locId]
            // Ids without LocationInfo are reported and left out of the saved list.
            if (LocationInfoCollection.geti().get(locId) == null) {
                ErrorLogger.setKey("id", locId)
                ErrorLogger.logException(IllegalStateException("location info is null, save skipped"))
                continue
            }
            val locationJson = JSONObject()
            JsonUtil.putString(locationJson, "id", locId)
            // "isFavorite" is written only when true, and the reader defaults it to false.
            if (location!!.isFavorite) {
                JsonUtil.putBoolean(locationJson, "isFavorite", true)
            }
            try {
                array.put(array.length(), locationJson)
            } catch (ignore: JSONException) {
            }

        }
    }

    /**
     * Rejects null or empty location ids and any request id other than current, forecast or
     * nowcasting. A null provider is chosen by findProviderId from the unresolved id. "current"
     * requests also get the station id and the ICAO code when the location has them.
     */
    fun createWeatherRequest(locationId: String?, requestId: String?, providerId: String?): WeatherRequest {
        assertThread()
        if (locationId == null) {
            throw IllegalArgumentException("locationId is null")
        }
        if (locationId == "") {
            throw IllegalArgumentException("locationId is an empty string")
        }
        if (requestId == null) {
            throw IllegalArgumentException("requestId is null")
        }
        if (!("current" == requestId || "forecast" == requestId || "nowcasting" == requestId)) {
            throw IllegalArgumentException("Unexpected requestId=" + requestId)
        }
        val resolvedId = resolveId(locationId)!!
        val request = WeatherRequest(resolvedId, requestId)
        request.setProviderId(if (providerId == null) findProviderId(locationId, requestId) else providerId)
        if ("current" == requestId) {
            request.params = HashMap()
            val info = LocationInfoCollection.geti().get(resolvedId)
            if (info != null) {
                val stationInfo = info.stationInfo
                request.setStationId(stationInfo?.getId())
                val icao = info.icao
                if (icao != null) {
                    request.params.put("icao", icao)
                }
            }
        }
        return request
    }

    /**
     * An index of -1 means every visited id was checked, so the callback gets null. Otherwise it
     * asks the cache about the id at that index, and the closure receives this manager, the info
     * and the index.
     */
    internal fun deepFindBestTransientWeatherRecord(isUiThread: Boolean, requestId: String, location: Int, callback: WeatherCacheRecord.Callback) {
        assertThread()
        var visitedLocationIds = myGeoLocationMonitor.getVisitedLocationIds()
        if (location == -1) {
            callback.run(null)
            return
        }
        val lid = visitedLocationIds[location]
        val info = LocationInfoCollection.geti().get(lid)
        val lidWeatherRequest = createWeatherRequest(lid, requestId)
        val weatherCache = WeatherManager.geti().getCache()
        weatherCache.asyncRequestRecord(lidWeatherRequest, LocationManagerDeepFindBestTransientWeatherRecordClosure(this, info, callback, isUiThread, requestId, location))
    }

    /**
     * Runs from the runnable posted by apply(), so listeners get the delta one main-thread turn
     * later.
     */
    private fun dispatchOnChange(delta: LocationManagerDelta) {
        assertThread()
        val event = ValueEvent(Event.changeType(), delta)
        onChange.dispatch(event)
    }

    /**
     * Relies on favorites forming a prefix and stops at the first non-favorite. Examples: [A*, B*,
     * C] gives 1, and [C, A*] gives -1.
     */
    private fun findLastFavoriteLocationIndex(): Int {
        assertThread()
        var n = myRecentLocations.size
        var last = -1
        var i = 0
        while (i < n) {
            val locationId = myRecentLocations[i]
            val recentLocation = myRecentLocationMap.get(locationId)
            if (!recentLocation!!.isFavorite) {
                return last
            }

            last = i
            i++
        }
        return last
    }

    /**
     * Drops entries from the tail while the list has more than 70. It stops at a tail favorite,
     * which, with favorites leading, means every remaining entry is a favorite. Example: 72
     * entries with 3 favorites lose the last 2.
     */
    private fun purgeOldRecents() {
        assertThread()
        while (myRecentLocations.size > MAX_RECENT_LOCATIONS_COUNT) {
            val sId = myRecentLocations[myRecentLocations.size - 1]
            var r = myRecentLocationMap.get(sId) as RecentLocation
            if (r.isFavorite) {
                return
            }

            myRecentLocations.removeAt(myRecentLocations.size - 1)
            myRecentLocationMap.remove(sId)
            if (Debug2.isDebug && myRecentLocations.contains(sId)) {
                throw IllegalStateException("Duplicate location id " + sId)
            }
            DebugLog.logDebugFormat(LOG_TAG, "removeOldRecents: removing %s", sId)
        }
    }

    private fun updateGeoLocationWatching() {
        assertThread()
        val enabled = myIsGeoLocationEnabled
        // Nothing to do when the monitoring state already matches the enabled flag.
        if (myIsMonitoringGeoLocation == enabled) return
        myIsMonitoringGeoLocation = enabled
        if (!enabled) {
            myGeoLocationMonitor.onLastGeoLocationChange.removeListener(onLastGeoLocationChange)
            myGeoLocationMonitor.releaseMonitoring()
            return
        }
        myGeoLocationMonitor.onLastGeoLocationChange.add(onLastGeoLocationChange)
        myGeoLocationMonitor.requestMonitoring()
    }

    /**
     * A favorite already in recents stays where it is. A non-favorite is moved, or a new id
     * inserted, just after the favorites, and a new id gets a non-favorite map entry. Example:
     * [A*, C, D] with D put gives [A*, D, C].
     */
    private fun putToRecents(locationId: String) {
        assertThread()
        var locationId = locationId
        DebugLog.logDebugFormat(LOG_TAG, "putToRecents: %s", locationId)
        if (TextUtils.isEmpty(locationId)) {
            if (Debug2.isDebug) {
                throw RuntimeException("locationId can't be null or empty")
            }
            DebugLog.analyticsAssert2("locationId can't be null or empty")
        }

        if ("#home" == locationId) {
            if (Debug2.isDebug) {
                throw RuntimeException("Home location not allowed in recents")
            } else {
                val t = Thread.currentThread()
                DebugLog.analyticsAssertLabeled("Home location not allowed in recents", CoreUtils.stackTraceElementsToString(t.stackTrace))

                // fall back to the resolved id
                locationId = resolveId(locationId)!!
            }
        }

        val containsKey = myRecentLocationMap.containsKey(locationId)
        if (containsKey) {
            val location = myRecentLocationMap.get(locationId)
            if (location!!.isFavorite) {
                return
            }
            myRecentLocations.remove(locationId)
        }

        val lastFavoriteLocationIndex = findLastFavoriteLocationIndex()

        val ind = if (lastFavoriteLocationIndex >= 0) lastFavoriteLocationIndex + 1 else 0
        if (Debug2.isDebug && myRecentLocations.contains(locationId)) {
            throw IllegalStateException("Duplicate location id=" + locationId)
        }

        if (!this.myRecentLocations.contains(locationId)) {
            this.myRecentLocations.add(ind, locationId)
        }

        if (!containsKey) {
            myRecentLocationMap.put(locationId, RecentLocation())
        }

        if (Debug2.isDebug) {
            if (!myRecentLocations.contains(locationId) || !myRecentLocationMap.containsKey(locationId)) {
                throw IllegalStateException("Inconsistent recent location collection state")
            }
        }
    }

    /**
     * Adds or moves the id, then trims the list back to the 70-entry cap.
     */
    fun putToRecentsAndPurgeOld(id: String) {
        assertThread()
        if ("#home" == id) {
            val e = IllegalStateException("Home location not allowed in recents")
            if (Debug2.isDebug) {
                throw e
            }
            ErrorLogger.logException(e)
        }
        putToRecents(id)
        purgeOldRecents()
    }

    @Throws(JSONException::class)
    fun readRecentLocationsJson(json: JSONObject?, isFavorite: Boolean) {
        assertThread()
        if (json == null) return
        val sJson = JsonUtil.toJsonArray(json.get("location"))
        val count = Math.min(sJson.length(), MAX_RECENT_LOCATIONS_COUNT)
        myRecentLocations = ArrayList()
        DebugLog.logDebugFormat(LOG_TAG, "readRecentLocationsJson: %d", count)
        for (i in 0..count - 1) {
            if (sJson.get(i) !is JSONObject) {
                DebugLog.analyticsAssertLabeled("LocationManager.readRecentLocationsJson()", "ob=" + sJson.get(i))
                continue
            }
            val json = sJson.getJSONObject(i)
            var locationId = JsonUtil.getString(json, "id") ?: throw NullPointerException("id is null")
            var isFavoriteLocation = JsonUtil.getBoolean(json, "isFavorite", false)
            if (isFavorite) {
                isFavoriteLocation = true
            }
            locationId = LocationUtil.normalizeIdNotNull(locationId)
            if (LocationInfoCollection.geti().get(locationId) == null) {
                DebugLog.logSevere("LocationManager.readRecentLocationsJson() info missing, location restore skipped")
                ErrorLogger.setKey("id", locationId)
                ErrorLogger.logException(IllegalStateException("info missing, location restore skipped"))
                continue
            }
            this.myRecentLocations.add(locationId)
            this.myRecentLocationMap.put(locationId, RecentLocation(isFavoriteLocation))
        }
        val delta = requestDelta()
        delta.all = true
        myDelta = delta
    }

    /**
     * Returns at once if the same raw id is already selected, so "#home" and its resolved id count
     * as different. With selectOnly false, the location must have info or nothing changes, and it
     * is pushed into recents before selection.
     */
    fun selectLocation(id: String, selectOnly: Boolean) {
        assertThread()
        DebugLog.logDebugFormat(LOG_TAG, "selectLocation: id=%s, sr=%b", id, selectOnly)
        if (CoreUtils.areEqual(selectedId, id)) return
        var resolvedId = resolveId(id)
        if (resolvedId != null && !selectOnly) {
            if ("#home" == id) {
                val e = IllegalStateException("Home location not allowed in recents")
                if (Debug2.isDebug) {
                    throw e
                }
                ErrorLogger.logException(e)
            }
            var info = LocationInfoCollection.geti().get(resolvedId)
            CoreUtils.assertNotNull(info, "info missing, id=" + id)
            if (info == null) {
                ErrorLogger.logException(IllegalStateException("info missing, id=" + id))
                return
            }
            putToRecentsAndPurgeOld(id)
        }
        this.selectedId = id
        requestDelta().selection = true
    }

    /**
     * Event carrying the from and to indices of a recents entry that moved.
     */
    class RecentMoved(@JvmField var from: Int, @JvmField var to: Int) : Event(Event.changeType())

    /**
     * Per-entry favorite flag; new entries default to not favorite.
     */
    private class RecentLocation(var isFavorite: Boolean = false)

    companion object {
        private const val LOG_TAG = "LocationManager"

        /**
         * Limits both purgeOldRecents and how many entries readRecentLocationsJson reads.
         */
        const val MAX_RECENT_LOCATIONS_COUNT = 70

        @JvmStatic
        fun formatEarthCoordinate(d: Double): String {
            // Locale.US keeps the decimal separator a dot whatever the device locale is. Example:
            // 12.3456789 becomes "12.34568".
            return String.format(Locale.US, "%.5f", d)
        }
    }
}
