/*
 * Tracks the device position and maps it to stored location info, downloading fresh info only when
 * the position moves more than 1000 meters from the last known or pending coordinates. Raw fixes
 * and errors arrive from the assigned LocationMonitor through listeners and pass through
 * locationReceived, which either starts a download or forwards the current info to every
 * registered GeoLocationRequestTask. When a download finishes, locationInfoKnown stores the result
 * and notifies the tasks. The monitoring request count and the task list together decide whether
 * continuous monitoring runs. setAndroidLocationMonitor must be called before any method that
 * reaches androidLocationMonitor, because that accessor throws until a monitor is assigned.
 */
package yo.host.geolocation

import android.content.Context
import android.location.Location
import app.core.DebugLog
import app.events.Signal
import app.location.LocationMonitor
import app.location.LocationRequest2
import app.util.DeviceUtils
import rs.lib.core.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.util.CoreUtils
import yo.host.YoHost
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationManager
import yo.lib.model.location.geo.IGeoLocationMonitor

class GoogleGeoLocationMonitor (myLocationManager: LocationManager, myContext: Context): IGeoLocationMonitor {
    /**
     * Seeded in init from the stored geo location id and replaced only by locationInfoKnown.
     */
    val lastLocationInfo: LocationInfo?
        get() {
            return myLastLocationInfo
        }

    protected val locationManager: LocationManager

    /**
     * Stays null until setAndroidLocationMonitor runs; read it through androidLocationMonitor,
     * which throws while it is null.
     */
    private var myAndroidLocationMonitor: LocationMonitor? = null

    /**
     * Counts how many requests to start monitoring were received. If zero, then monitoring is turned off.
     */
    private var myMonitoringRequestCount: Int = 0

    /**
     * Non-null only while a one-shot request is running; its finish listener clears it, which lets
     * requestMonitoring start another.
     */
    private var myAndroidLocationRequestTask: LocationRequest2? = null
    private val onLastGeoLocationChange = Signal<Event>()
    override fun getOnLastGeoLocationChange(): Signal<Event> = onLastGeoLocationChange

    /**
     * Most-recently-used list with the oldest id first; locationInfoKnown moves repeats to the end
     * and caps the list at 50.
     */
    private val visitedLocationIds = ArrayList<String>()
    override fun getVisitedLocationIds(): ArrayList<String> = visitedLocationIds
    private val locationRequestTasks = ArrayList<GeoLocationRequestTask>()
    private var myLastLocationInfo: LocationInfo? = null
    private var started = false
    private val myForegroundInfoDownloader: ForegroundLocationInfoDownloader
    private var myBackgroundInfoDownloader: SystemLocationInfoDownloader? = null
    /**
     * The downloader last given work; locationReceived and downloadLocationInfo use its isPending
     * and location to detect an in-flight download.
     */
    private var myLocationInfoDownloader: LocationInfoDownloader

    private val myContext: Context

    private val myLocationListener = object : Listener<Location> {
        override fun onEvent(location: Location?) {
            locationReceived(location!!)
        }
    }

    private val myErrorListener = object : Listener<RsError> {
        override fun onEvent(error: RsError?) {
            locationErrorReceived(error!!)
        }
    }

    /**
     * Registered only while continuous monitoring runs. On a session state change it compares the
     * last raw fix with the stored geo coordinates and, if they are more than 1000 meters apart,
     * downloads with useCache true.
     */
    private val myBackgroundStateListener = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            DebugLog.i("GoogleGeoLocationMonitor.onBackgroundStateChange()")
            if (androidLocationMonitor.lastLocation2 == null) return
            val geoLocationInfo = locationManager.geoLocationInfo
            val latitude = geoLocationInfo.latitude
            val longitude = geoLocationInfo.longitude
            if (needDownloadLocationInfo(latitude, longitude, androidLocationMonitor.lastLocation2)) downloadLocationInfo(true)
        }
    }

    val androidLocationMonitor: LocationMonitor
        get() {
            val androidLocationMonitor = myAndroidLocationMonitor
            if (androidLocationMonitor != null) return androidLocationMonitor
            throw NullPointerException("myAndroidLocationMonitor is not assigned yet")
        }

    init {
        locationManager = myLocationManager
        this.myContext = myContext
        // Restores the previous geolocation so lastLocationInfo and the visited list are filled
        // before any fix arrives.
        var locationId: String? = locationManager.geoLocationInfo.locationId
        if (locationId != null) {
            myLastLocationInfo = LocationInfoCollection.geti().get(locationId)
            visitedLocationIds.add(locationId)
        }
        myForegroundInfoDownloader = ForegroundLocationInfoDownloader(myContext)
        // The background downloader exists only on Lollipop and later; chooseInfoDownloader throws
        // if it selects background without one.
        if (DeviceUtils.hasLollipop) {
            myBackgroundInfoDownloader = SystemLocationInfoDownloader()
        }
        myLocationInfoDownloader = chooseInfoDownloader()
    }

    /**
     * The listener is present only while monitoring, hence the hasListener check. Throws if no
     * LocationMonitor was ever assigned.
     */
    override fun dispose() {
        val scheduler = YoHost.getInstance().sessionManager
        if (scheduler.stateDispatcher.hasListener(myBackgroundStateListener))
        scheduler.stateDispatcher.removeListener(myBackgroundStateListener)
        androidLocationMonitor.stop()
        myForegroundInfoDownloader.destroy()
        if (myBackgroundInfoDownloader != null) myBackgroundInfoDownloader!!.cancelDownload()
    }

    override fun releaseHighAccuracy() {
        androidLocationMonitor.releaseHighAccuracy()
    }

    override fun releaseMonitoring() {
        // Calls must pair with requestMonitoring; an extra release throws IllegalStateException
        // instead of letting the count go negative.
        check(myMonitoringRequestCount!=0) { "myMonitoringRequestCount is 0" }
        myMonitoringRequestCount--
        updateMonitoring()
    }

    override fun requestHighAccuracy() {
        androidLocationMonitor.requestHighAccuracy()
    }

    /**
     * Starts current geolocation monitoring and then fires onLastGeoLocationChange dispatcher when geolocation changed.
     */
    override fun requestMonitoring() {
        // The count is raised even when the method returns early. Continuous monitoring starts
        // later: when the one-shot request finishes, updateMonitoring sees a non-zero count.
        myMonitoringRequestCount++
        if (androidLocationMonitor.isMonitoring) return
        if (myAndroidLocationRequestTask != null) return
        startLocationRequestTask()
    }

    fun addLocationRequestTask(task: GeoLocationRequestTask) {
        locationRequestTasks.add(task)
        // While started, a new task immediately receives the last fix and info, unless a download
        // is pending, because that result will reach it through locationInfoKnown.
        if (started) {
            if (myLastLocationInfo != null && !myLocationInfoDownloader.isPending) {
                task.onLocationResult(androidLocationMonitor.lastLocation2, myLastLocationInfo, null)
            }
        } else updateMonitoring()
    }

    fun setAndroidLocationMonitor(monitor: LocationMonitor) {
        // The old monitor is detached and stopped before the swap, so events from two monitors
        // never reach these listeners.
        if (myAndroidLocationMonitor == monitor) return
        myAndroidLocationMonitor?.run {
            locationUpdates.removeListener(myLocationListener)
            errors.removeListener(myErrorListener)
            stop()
        }
        myAndroidLocationMonitor = monitor
        monitor.locationUpdates.add(myLocationListener)
        monitor.errors.add(myErrorListener)
    }

    fun removeLocationRequestTask(task: GeoLocationRequestTask?) {
        locationRequestTasks.remove(task)
        // Removing the last task while the request count is zero stops monitoring.
        updateMonitoring()
    }

    /**
     * Three outcomes. Within 1000 meters of the stored coordinates, any pending download is
     * cancelled and the tasks get the stored info. Farther away, but within 1000 meters of a
     * pending download's location, nothing happens and the pending result is awaited. Farther from
     * both, the pending download is cancelled and a new one starts without cache.
     */
    protected fun locationReceived(location: Location) {
        if (debug) {
            DebugLog.i("GeoLocationMonitor.locationReceived(), lat=" + location.latitude + ", lon=" + location.longitude)
        }
        val geoLocationInfo = locationManager.geoLocationInfo

        var needDownload = needDownloadLocationInfo(geoLocationInfo.latitude, geoLocationInfo.longitude, location)

        if (debug) {
            DebugLog.i("lastGeoInfo.needDownload=" + needDownload + ", lastGeoInfo.getLatitude()=" + geoLocationInfo.latitude + ", lastGeoInfo.getLongitude()=" + geoLocationInfo.longitude)
        }

        val hasPendingLocation = myLocationInfoDownloader.isPending
        if (!needDownload) {
            if (hasPendingLocation) {
                myLocationInfoDownloader.cancel()
            }
        } else if (hasPendingLocation) {
            // A downloader that reports isPending must also have a location; otherwise this fails
            // fast.
            val pendingLocation = myLocationInfoDownloader.location ?: throw IllegalStateException("pendingLocation is null, but isPending, downloader=" + myLocationInfoDownloader)
            needDownload = needDownloadLocationInfo(pendingLocation.getLatitude(), pendingLocation.getLongitude(), location)
            if (debug) {
                DebugLog.i("pending.needDownload=" + needDownload + ", pendingLocation.getLatitude()=" + pendingLocation.getLatitude() + ", pendingLocation.getLongitude()=" + pendingLocation.getLongitude())
            }
            if (!needDownload) return

            // previous info is not yet received but the new location is elsewhere
            myLocationInfoDownloader.cancel()
        }

        if (needDownload) {
            downloadLocationInfo(false)
            return
        }


        // not need to download
        val n = locationRequestTasks.size
        for (i in 0 until n) {
            val task = locationRequestTasks[i]
            task.onLocationResult(location, myLastLocationInfo, null)
        }
    }

    protected fun locationErrorReceived(error: RsError?) {
        // Errors reach every task with null location and null info.
        val n = locationRequestTasks.size
        for (i in 0 until n) {
            val task = locationRequestTasks[i]
            task.onLocationResult(null, null, error)
        }
    }

    /**
     * The fix must be non-null. Its coordinates are compared, not replaced: with
     * useFixedCoordinates the fixed pair stands in for them.
     */
    private fun needDownloadLocationInfo(lastLatitude: Double, lastLongitude: Double, location: Location?): Boolean {
        var latitude = location!!.latitude
        var longitude = location.longitude

        if (useFixedCoordinates) {
            latitude = fixedLatitude
            longitude = fixedLongitude
        }

        // NaN stored coordinates mean no position is known yet, so a download is always needed.
        if (lastLatitude.isNaN() || lastLongitude.isNaN()) return true

        val distance = CoreUtils.haversineDistance(lastLatitude, lastLongitude, latitude, longitude)
        // Strictly greater than: a distance of exactly 1000.0 meters does not trigger a download.
        val needDownload = distance > 1000

        if (debug) {
            if (!LocationMonitor.logUpdates) {
                DebugLog.i("GoogleGeoLocationMonitor.needDownloadLocationInfo(), needDownload=" + needDownload + "\ndistance between location and last lastGeoLocation is " + distance + " meters")
            }
        }

        return needDownload
    }

    /**
     * MRU update: with [a, b, c], knowing b gives [a, c, b]; a 51st distinct id removes index 0.
     * The coordinates and id are then persisted with apply, the change signal fires, and the tasks
     * are notified.
     */
    fun locationInfoKnown(latitude: Double, longitude: Double, info: LocationInfo) {
        val id = info.id
        DebugLog.i("GeoLocationMonitor.locationInfoKnown(), add visited location=$id")
        // add id to visited ids
        // remove previous occurrence if any, because it is MRU list
        val locationIndex = visitedLocationIds.indexOf(id)
        if (locationIndex != -1) visitedLocationIds.removeAt(locationIndex)
        // append to the end
        visitedLocationIds.add(id)
        val count = visitedLocationIds.size
        if (count > 50) {
            visitedLocationIds.removeAt(0)
        }

        myLastLocationInfo = info

        if (debug) {
            DebugLog.i("id=" + id + ", name=" + myLastLocationInfo!!.formatTitleWithSubtitle())
        }

        // check sanity, do not remove
        LocationInfoCollection.geti().get(id) ?: throw RuntimeException("LocationInfo is null for locationId=" + id)
        val locationInfo = locationManager.geoLocationInfo
        locationInfo.setCoordinates(latitude, longitude)
        locationInfo.locationId = id
        locationInfo.apply()

        onLastGeoLocationChange.dispatch(null)
        val taskCount = locationRequestTasks.size
        for (i in 0 until taskCount) {
            val task = locationRequestTasks[i]
            task.onLocationResult(androidLocationMonitor.lastLocation2, info, null)
        }
    }

    /**
     * Foreground is the default. Background is chosen only when sessionManager.shouldDownload() is
     * true and aggressive background download is not forbidden.
     */
    private fun chooseInfoDownloader(): LocationInfoDownloader {
        val configuration = YoHost.getInstance().appSettings
        // if we can download in background do it
        val scheduler = YoHost.getInstance().sessionManager
        val background = scheduler.shouldDownload()
        var downloader: LocationInfoDownloader = myForegroundInfoDownloader
        if (background) {
            if (!configuration.isAggressiveBackgroundDownloadForbidden) {
                downloader = myBackgroundInfoDownloader ?: throw NullPointerException()
            }
        }
        return downloader
    }

    private fun updateMonitoring() {
        // Monitoring stays on while any monitoring request or any task remains.
        val needMonitoring = myMonitoringRequestCount != 0 || locationRequestTasks.size != 0
        if (debug) {
            DebugLog.i("GoogleGeoLocationMonitor.updateMonitoring(), needMonitoring=$needMonitoring")
        }
        // Returns early when the state already matches, so the state listener is never added
        // twice.
        if (androidLocationMonitor.isMonitoring == needMonitoring) return
        val scheduler = YoHost.getInstance().sessionManager
        if (!needMonitoring) {
            androidLocationMonitor.stopMonitoring()
            scheduler.stateDispatcher.removeListener(myBackgroundStateListener)
        } else {
            androidLocationMonitor.startMonitoring()
            scheduler.stateDispatcher.add(myBackgroundStateListener)
        }
    }

    private fun startLocationRequestTask() {
        if (myAndroidLocationRequestTask != null) {
            throw IllegalStateException("myAndroidLocationRequestTask is already running")
        }
        myAndroidLocationRequestTask = androidLocationMonitor.requestLocation()
        val androidLocationRequestTask = myAndroidLocationRequestTask
        if (androidLocationRequestTask != null) {
            // addOnce detaches the listener after the first finish; clearing the field first lets
            // updateMonitoring and later requests see that no request is running.
            androidLocationRequestTask.onFinishSignal.addOnce(object : Listener<Event> {
                override fun onEvent(event: Event?) {
                    myAndroidLocationRequestTask = null
                    updateMonitoring()
                }
            })
            androidLocationRequestTask.start()
        }
    }

    /**
     * Requests geolocation info. myLocation is already assigned.
     */
    private fun downloadLocationInfo(useCache: Boolean) {
        val scheduler = YoHost.getInstance().sessionManager
        val appBackground = scheduler.shouldDownload()
        if (debug) {
            DebugLog.i("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=" + appBackground)
        }

        check(androidLocationMonitor.lastLocation2 != null) { "igniteLocationInfoLoad(), myLocation is null, skipped" }

        val configuration = YoHost.getInstance().appSettings
        myForegroundInfoDownloader.active = configuration.isAggressiveBackgroundDownloadForbidden

        val location = androidLocationMonitor.lastLocation2
        val infoDownloader = chooseInfoDownloader()
        DebugLog.i("GoogleGeoLocationMonitor.downloadLocationInfo(), background=" + appBackground
                + ", infoDownloader=" + (if (infoDownloader === myForegroundInfoDownloader) "foreground" else "background")
                + ", myLocationInfoDownloader=" + (if (myLocationInfoDownloader !== myForegroundInfoDownloader) "background" else "foreground"))
        // Skips only when the same downloader is already fetching for exactly the same
        // coordinates; any other pending download is cancelled below.
        if (myLocationInfoDownloader === infoDownloader && infoDownloader.isPending) {
            val pendingLocation = infoDownloader.location
            if (isSameCoordinates(pendingLocation, location)) {
                DebugLog.i("New location-info download skipped, because info download is in progress for the same coordinates,"
                        + "myLocation lat=" + location?.latitude + ", lon=" + location?.longitude)
                return
            }
        }
        // Both the previous downloader and the chosen one are cancelled if pending, so only the
        // new download remains active.
        if (myLocationInfoDownloader.isPending) {
            if (debug) {
                DebugLog.i("GoogleGeoLocationMonitor, before myLocationInfoDownloader.cancel()")
            }
            myLocationInfoDownloader.cancel()
        }
        if (infoDownloader.isPending) {
            if (debug) {
                DebugLog.i("GoogleGeoLocationMonitor, before infoDownloader.cancel()")
            }
            infoDownloader.cancel()
        }
        myLocationInfoDownloader = infoDownloader
        infoDownloader.download(location, useCache)
    }

    companion object {
        /**
         * Debug switches; useFixedCoordinates makes distance checks use fixedLatitude and
         * fixedLongitude instead of the real fix.
         */
        @JvmField
        var debug = false
        @JvmField
        var useFixedCoordinates = false
        @JvmField
        var fixedLatitude = 0.0
        @JvmField
        var fixedLongitude = 0.0

        /**
         * Two nulls count as equal and one null as different. Otherwise the doubles are compared
         * exactly, so any tiny difference counts as a different location.
         */
        private fun isSameCoordinates(location1: Location?, location2: Location?): Boolean {
            if (location1 == null || location2 == null) {
                return location1 == null && location2 == null
            }
            return location1.latitude == location2.latitude && location1.longitude == location2.longitude
        }
    }
}
