/*
 * Reacts to finished weather loads once register() adds its listener to
 * WeatherManager.onWeatherTaskFinish. Only loads that have no error, are not cancelled and carry a
 * download task go on, routed by request id. A "current" result corrects the GMT offset from the
 * server time, checks location digests and may set the home location's provider. A "forecast"
 * result only sets the provider. Every routed result then updates the location's server info. All
 * state lives in shared singletons such as LocationInfoCollection, WeatherManager, Host and the
 * options store.
 */
package yo.host

import android.content.pm.PackageManager
import app.util.DeviceUtils
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import rs.lib.core.ErrorLogger
import rs.lib.core.Log2
import rs.lib.core.TimeUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.time.DateUtil
import rs.lib.util.CoreUtils
import yo.host.options.GeneralOptions
import yo.lib.model.location.LocationInfo
import yo.lib.model.location.LocationInfoCollection
import yo.lib.model.location.LocationInfoDownloadTask
import yo.lib.model.location.LocationManager
import yo.lib.model.location.ServerLocationInfo
import yo.lib.model.location.ServerLocationInfoRequest
import yo.lib.model.location.StationInfo
import yo.lib.model.repository.Options
import yo.lib.model.weather.FirstHomeWeatherProviders
import yo.lib.model.weather.WeatherDownloadTask
import yo.lib.model.weather.WeatherLoadTask
import yo.lib.model.weather.WeatherManager
import yo.lib.model.weather.WeatherUpdater
import kotlin.math.roundToInt

class LocationController {

    private val listener: Listener<Event> = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            // The casts assume every event is a TaskEvent wrapping a WeatherLoadTask; anything
            // else throws ClassCastException.
            val weatherTask = (event as TaskEvent).task as WeatherLoadTask
            val request = weatherTask.request
            if (weatherTask.error != null || weatherTask.isCancelled) {
                return
            }
            val downloadTask: WeatherDownloadTask = weatherTask.downloadTask ?: return
            if ("current" == request.requestId) {
                handleWeatherTask(downloadTask)
            }
            if ("forecast" == request.requestId) {
                handleForecastTask(downloadTask)
            }
            // Runs for every request id, not just "current" and "forecast", after the handlers
            // above.
            updateServerLocationInfo(downloadTask)
        }
    }

    private fun updateGmtCorrection(task: WeatherDownloadTask) {
        if (!task.isSuccess()) {
            return
        }
        // A successful task without JSON throws IllegalStateException.
        val json = task.json?.jsonObject ?: throw IllegalStateException("Required value was null.")
        // Refreshes the system clock before the local time is sampled for comparison.
        TimeUtils.getSystemClock().update()
        val localGmt = System.currentTimeMillis()

        // *** parse the server time
        val serverItem = JsonUtils.getString(json, "serverTime")
        val serverGmt = DateUtil.parseDateTime(serverItem)
        if (DateUtil.isZero(serverGmt)) {
            ErrorLogger.instance.setStringKey("json", JsonUtils.stringify(json))
            ErrorLogger.instance.recordException(IllegalStateException("serverTime is NaN"))
            return
        }
        Log2.log("Host, updateLocalGmtCorrection(), serverGmt=" + DateUtil.toDisplayString(serverGmt) + ", localGmt=" + DateUtil.toDisplayString(localGmt))
        // Both times are floored to whole minutes before taking the difference.
        val serverMinutes = Math.floor(serverGmt.toDouble() / 60000.0).toLong()
        val localMinutes = Math.floor(localGmt.toDouble() / 60000.0).toLong()
        // the difference is rounded to 30-minute steps
        val delta = ((serverMinutes - localMinutes).toInt() / 30f).roundToInt() * 30
        // Nothing is logged or saved when the offset already matches.
        if (DateUtil.getTimezoneOffset() == delta) {
            return
        }
        // so workaround the difference by adjusting clock for local GMT correction
        Log2.logSevere("Significant GMT difference between this computer and Nimbus server.\n" + "delta: $delta min, gmt correction: $delta min\nserverGmt=$serverGmt\nlocalGmt=$localGmt")
        // The new offset is applied at once, persisted in GeneralOptions, and written through
        // Options.getWrite().apply().
        DateUtil.setTimezoneOffset(delta)
        GeneralOptions.setGmtCorrectionMinutes(delta)
        Options.getWrite().apply()
    }

    private fun updateServerLocationInfo(task: WeatherDownloadTask) {
        val request = task.request
        // Unlike updateGmtCorrection, this does not check isSuccess; missing JSON throws here.
        val json: JsonObject = task.json?.jsonObject ?: throw IllegalStateException("Required value was null.")
        val requestId = request.requestId
        val resolvedId = request.locationId
        val serverProviderId = request.resolveServerProviderId()
        var serverStation: StationInfo? = null
        val weather = json["weather"]
        // Station info is parsed only for "current" responses.
        if (requestId == "current") {
            val stationJson = JsonUtils.getObject(weather, "station")
            serverStation = StationInfo.fromJson(stationJson)
        }
        val info: LocationInfo? = LocationInfoCollection.geti().get(resolvedId)
        if (info == null) {
            Log2.log("WeatherManager.updateLocationInfo(), info missing, id=" + resolvedId)
            return
        }
        val serverInfo: ServerLocationInfo = info.serverInfo
        if (requestId == "current") {
            // The server's provider is recorded only when the request did not name a provider; the
            // station is treated the same way.
            if (request.providerId == null) {
                serverInfo.setProviderId("current", serverProviderId)
            }
            if (request.stationId == null) {
                serverInfo.stationInfo = serverStation
            }
        } else if (requestId == "forecast") {
            if (request.providerId == null) {
                serverInfo.setProviderId("forecast", serverProviderId)
            }
        }
        // serverInfo is applied and the location info marked only when serverInfo.isInvalid is
        // true; otherwise the method returns here.
        if (!serverInfo.isInvalid) {
            return
        }
        if (WeatherUpdater.TRACE) {
            Log2.log("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + resolvedId)
        }
        serverInfo.apply()
        // Flags the server part in the change delta before info.apply() publishes the change.
        info.requestDelta().server = true
        info.apply()
    }

    private fun handleWeatherTask(task: WeatherDownloadTask) {
        updateGmtCorrection(task)
        handleCurrentWeatherLoaded(task)
        selectGlobalProviderFromHome("current", task)
    }

    private fun handleForecastTask(task: WeatherDownloadTask) {
        selectGlobalProviderFromHome("forecast", task)
    }

    fun register() {
        WeatherManager.geti().onWeatherTaskFinish.add(listener)
    }

    /**
     * Acts only when a fixed home is set, the request is for the resolved home id, and the
     * first-home providers object reports that same id.
     */
    private fun selectGlobalProviderFromHome(requestId: String, task: WeatherDownloadTask) {
        Log2.log("WeatherResponseMonitor.selectGlobalProviderFromFirstHomeLocation(), requestId=" + requestId)
        val model = Host.geti().model
        val homeController: LocationManager = model.locationManager
        val homeDefined = homeController.fixedHomeId != null
        Log2.log("homeDefined=$homeDefined")
        if (!homeDefined) {
            Log2.log("Skipped because home is not defined yet")
            return
        }
        val homeId: String = homeController.resolveHomeId()
        // This specific home id is reported as an exception and skipped.
        if ("2640729" == homeId) {
            ErrorLogger.instance.recordException(IllegalStateException("Oxford unexpected"))
            return
        }
        val requestLocationId = task.request.locationId
        Log2.log("homeId=$homeId, requestLocationId=$requestLocationId")
        if (!CoreUtils.equal(requestLocationId, homeId)) {
            return
        }
        // Created lazily for the home id; if creation returns null, nothing is changed.
        var firstHomeController: FirstHomeWeatherProviders? = WeatherManager.geti().firstHomeWeatherProviders
        if (firstHomeController == null) {
            firstHomeController = WeatherManager.geti().createFirstHomeWeatherProviders(homeId)
        }
        if (firstHomeController == null) {
            return
        }

        val firstHomeId: String? = firstHomeController.firstHomeId
        if (!CoreUtils.equal(homeId, firstHomeId)) {
            Log2.log("firstHomeId mismatch, skipped, homeId=$homeId, firstHomeId=$firstHomeId")
            return
        }
        // Assumes the home's LocationInfo is loaded; a missing entry throws NullPointerException.
        val info: LocationInfo = LocationInfoCollection.geti().get(homeId)!!
        val serverInfo: ServerLocationInfo = info.serverInfo
        var serverProviderId: String? = serverInfo.getProviderId(requestId)
        var defaultProviderId: String? = WeatherManager.geti().getDefaultProviderId(requestId)
        Log2.log("defaultProviderId=$defaultProviderId")
        // A provider equal to the default is stored as null, so the first-home setting does not
        // pin the default provider.
        if (CoreUtils.equal(defaultProviderId, serverProviderId)) {
            Log2.log("serverProviderId is the default one, serverProviderId reset to null")
            serverProviderId = null
        }
        Log2.log("firstHomeProvider of request=$requestId set to $serverProviderId")
        firstHomeController.setProvider(requestId, serverProviderId)
        WeatherManager.geti().apply()
    }

    /**
     * Checks the location's digest from the response; for districts it also checks the parent
     * city's digest.
     */
    private fun handleCurrentWeatherLoaded(task: WeatherDownloadTask) {
        val json = task.json?.jsonObject ?: throw IllegalStateException("Required value was null.")
        val request = task.request
        val resolvedId = request.locationId
        val infoCollection: LocationInfoCollection = LocationInfoCollection.geti()
        val info: LocationInfo? = infoCollection.get(resolvedId)
        // Unknown location info is reported, and a download of that location's info is started in
        // its place.
        if (info == null) {
            ErrorLogger.instance.setStringKey("id", request.locationId)
            ErrorLogger.instance.setStringKey("resolvedId", resolvedId)
            ErrorLogger.instance.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            Host.geti().downloadLocationInfo(resolvedId, "checkDigestChange")
            return
        }
        val serverInfo: ServerLocationInfo = info.serverInfo
        // The digest is read from the "value" field of "location/digest".
        checkLocationDigest(resolvedId, JsonUtils.getString(JsonUtils.getObject(json, "location/digest"), "value"))
        if (!serverInfo.isDistrict) {
            return
        }
        // this implies city digest
        val cityId: String? = serverInfo.cityId
        // A district without a cityId throws IllegalStateException.
        checkNotNull(cityId) { "cityId missing" }
        val cityDigest = JsonUtils.getString(JsonUtils.getObject(json, "location/cityDigest"), "value")
        if (cityDigest != null) {
            checkLocationDigest(cityId, cityDigest)
        } else {
            // The version name is only added to the error report; it is "?" if the package lookup
            // fails.
            val version = try {
                Host.geti().context.packageManager.getPackageInfo(Host.geti().context.packageName, 0).versionName
            } catch (e: PackageManager.NameNotFoundException) {
                Log2.logException(e)
                "?"
            }
            ErrorLogger.instance.setStringKey("cityId", cityId)
            ErrorLogger.instance.setStringKey("resolvedId", resolvedId)
            ErrorLogger.instance.setStringKey("version", version)
            ErrorLogger.instance.recordException(IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"))
            // A missing city digest leads to a download of the city's info, tagged
            // "checkDigestChange".
            Host.geti().downloadLocationInfo(cityId, "checkDigestChange")
            return
        }
    }

    private fun checkLocationDigest(locationId: String?, digest: String?) {
        // A null or empty digest is ignored, so an absent digest never triggers an update.
        if (digest == null || "" == digest) {
            return
        }
        val locationInfoCollection: LocationInfoCollection = LocationInfoCollection.geti()
        val info: LocationInfo? = locationInfoCollection.get(locationId)
        // Assumes the location info is loaded; a missing entry throws NullPointerException.
        val serverInfo: ServerLocationInfo = info!!.serverInfo
        if (CoreUtils.equal(serverInfo.digest, digest)) {
            return
        }
        Log2.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverInfo.digest)
        // On Lollipop and later a scheduled update job is also queued; the forced download below
        // starts on all versions.
        if (DeviceUtils.hasLollipop) {
            Host.geti().jobController.scheduleLocationInfoUpdate(locationId, "newDigestReceivedWithWeather")
        }
        val request = ServerLocationInfoRequest(locationId)
        // Forces the download even if the cached info would otherwise count as current.
        request.isForceUpdate = true
        request.clientItem = "newDigestReceivedWithWeather"
        val model = Host.geti().model
        val locationManager: LocationManager = model.locationManager
        val task: Task2 = LocationInfoDownloadTask(request, locationManager)
        task.name = "Host.handleCurrentWeatherLoaded()"
        task.start()
    }
}
