/*
 * Holds one location record from the server and converts it to and from JSON. readServerNode fills
 * the core fields: id, name, path, city, position, time zone, season map, ICAO code, digest,
 * feature code and the landscape list. readJson then adds the provider ids and the station node,
 * and writeJson emits the same keys back. Getters and mutators go through assertThread, which does
 * nothing once seal() has been called. An invalid flag is raised by discardDigest, a station
 * change or a provider change, and only apply() clears it. copy and setContent duplicate the data
 * fields, copying the nested station, position and season map objects.
 */
package yo.lib.model.location

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.json.JSONException

import rs.lib.core.ErrorLogger
import rs.lib.mp.astro.GeoPosition
import rs.lib.mp.dispatch.Controller
import rs.lib.mp.dispatch.ControllerRegistry
import rs.lib.mp.json.JsonUtils
import rs.lib.time.TimeFormatter

import yo.lib.model.location.climate.SeasonMap
import yo.lib.model.server.LandscapeServer

class ServerLocationInfo(json: JsonObject? = null) : Cloneable {
    companion object {
        const val FEATURE_CODE_AIRP = "AIRP"
        const val FEATURE_CODE_ADM = "ADM"
        const val FEATURE_CODE_PPLX = "PPLX"
    }

    private lateinit var myId: String
    private lateinit var myName: String
    private lateinit var myPath: String
    val path: String
        get() {
            assertThread()
            return myPath
        }
    private var myCityId: String? = null
    val cityId: String?
        get() {
            assertThread()
            return myCityId
        }
    private var myCityDigest: String? = null
    val cityDigest: String?
        get() {
            assertThread()
            return myCityDigest
        }
    private lateinit var myEarthPosition: GeoPosition
    private var mySeasonMap: SeasonMap? = null
    @Transient
    private var myIsInvalid: Boolean = false
    val isInvalid: Boolean
        get() {
            assertThread()
            return myIsInvalid
        }
    /**
     * Keeps its previous value (0 on a fresh instance) when e_time_zone parses to NaN.
     */
    private var myTimeZone = 0f
    var timeZone: Float
        get() {
            assertThread()
            return myTimeZone
        }
        set(value) {
            assertThread()
            myTimeZone = value
        }
    private var myStationInfo: StationInfo? = null
    private var myIcao: String? = null
    val icao: String?
        get() {
            assertThread()
            return myIcao
        }
    private var myYrnoPath: String? = null
    private var myDigest: String? = null
    val digest: String?
        get() {
            assertThread()
            return myDigest
        }
    private var myFeatureCode: String? = null
    val featureCode: String?
        get() {
            assertThread()
            return myFeatureCode
        }
    private var myLandscapeItems: Array<LandscapeItem>? = null
    val landscapeItems: Array<LandscapeItem>?
        get() {
            assertThread()
            return myLandscapeItems
        }
    private var myLandscapeId: String? = null
    val landscapeId: String?
        get() {
            assertThread()
            return myLandscapeId
        }
    private var myCurrentProviderId: String? = null
    private var myForecastProviderId: String? = null
    /**
     * While the object is unsealed and some controller is current, assertThread cancels this
     * controller's scheduled work.
     */
    private var myThreadController: Controller? = null
    /**
     * Once true, assertThread returns at once; nothing resets it, and copy() builds instances that
     * start unsealed.
     */
    private var myIsSealed = false


    /**
     * Without json, the lateinit fields stay unset until readServerNode, readJson or setContent
     * fills them; copy() relies on this to start from an empty instance.
     */
    init {
        if (json != null) {
            readServerNode(json)
        }
    }

    // The thread is only checked while unsealed and while a controller is current
    private fun assertThread() {
        if (myIsSealed) return
        val t = ControllerRegistry.getCurrentController()
        if (t == null) return
        myThreadController?.cancelScheduled()
    }

    private val defaultSeasonMapText: String
        get() {
            assertThread()
            // Reads earthPosition, so the position must already be set; latitude 0 counts as
            // northern, and a negative latitude picks the second text with the seasons shifted.
            return if (earthPosition.latitude >= 0) "03.10:spring/06.01:summer/10.01:autumn/11.05:winter" else "03.10:autumn/06.01:winter/08.01:spring/11.05:summer"
        }

    private fun readJsonLandscapes(json: JsonObject?): Array<LandscapeItem>? {
        assertThread()
        // The "l" node may be an array or a single object; a single object is wrapped in a
        // one-element array so the loop handles both forms.
        var e = JsonUtils.getElement(json, "l")
        if (e == null) {
            ErrorLogger.errorLog.report(IllegalArgumentException("\"l\" node missing"))
            return null
        }
        var a: JsonArray
        if (e is JsonArray) {
            a = e
        } else {
            a = JsonArray(listOf(e as JsonObject))
        }

        val itemList = mutableListOf<LandscapeItem>()
        for (i in a.indices) {
            // One failing item aborts the whole list, so null is returned instead of a partial
            // array.
            try {
                val o = a[i].jsonObject
                val receipt = LandscapeItem()
                receipt.shortId = JsonUtils.getString(o, "id")
                receipt.name = JsonUtils.getString(o, "name")
                receipt.geonameId = LocationUtil.normalizeIdOrNull(JsonUtils.getString(o, "geoname_id"))
                // Version defaults to 1 when "v" is absent.
                receipt.version = JsonUtils.getInt(o as JsonElement?, "v", 1)
                val views = JsonUtils.getArray(o, "views")
                if (views != null) {
                    receipt.views = Array<String>(views.size) { i ->
                        views[i].jsonPrimitive.content
                    }
                }
                itemList.add(receipt)
            } catch (e: JSONException) {
                rs.lib.core.Log2.logException(e)
                return null
            }
        }
        return itemList.toTypedArray()
    }

    private fun writeJsonLandscapes(json: MutableMap<String, JsonElement>) {
        assertThread()
        val items = myLandscapeItems
        // Nothing at all is written when there are no landscape items.
        if (items == null) return
        val landscapes = mutableMapOf<String, JsonElement>()
        json["landscapes"] = JsonObject(landscapes)
        val a = mutableListOf<JsonElement>()
        landscapes["l"] = JsonArray(a)
        for (item in items) {
            try {
                val o = mutableMapOf<String, JsonElement>()
                JsonUtils.put(o, "id", item.shortId)
                JsonUtils.put(o, "name", item.name)
                JsonUtils.put(o, "geoname_id", item.geonameId)
                JsonUtils.put(o, "v", item.version)
                val views = item.views
                if (views != null) {
                    val viewArray = mutableListOf<JsonElement>()
                    for (view in views) {
                        viewArray.add(JsonPrimitive(view))
                    }
                    JsonUtils.put(o, "views", JsonArray(viewArray))
                }
                a.add(JsonObject(o))
            } catch (e: Exception) {
                ErrorLogger.errorLog.report(e)
            }
        }
    }

    fun apply() {
        assertThread()
        myIsInvalid = false
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * The result starts unsealed, valid and without a thread controller; the landscape array is
     * cloned, but its LandscapeItem elements are shared.
     */
    fun copy(): ServerLocationInfo {
        assertThread()
        val result = ServerLocationInfo()
        result.myId = myId
        result.myName = myName
        result.myPath = myPath
        result.myCityId = myCityId
        result.myCityDigest = myCityDigest
        result.myTimeZone = myTimeZone
        result.myIcao = myIcao
        result.myYrnoPath = myYrnoPath
        result.myDigest = myDigest
        result.myFeatureCode = myFeatureCode
        result.myCurrentProviderId = myCurrentProviderId
        result.myForecastProviderId = myForecastProviderId
        result.myLandscapeId = myLandscapeId
        result.myLandscapeItems = myLandscapeItems?.clone()
        result.myStationInfo = myStationInfo?.copy()
        result.myEarthPosition = myEarthPosition.copy()
        result.mySeasonMap = mySeasonMap?.copy()
        return result
    }

    fun discardDigest() {
        assertThread()
        // The digest becomes an empty string, not null, and the record stays invalid until apply()
        // is called.
        myDigest = ""
        myIsInvalid = true
    }

    fun findLandscapeId(): String? {
        assertThread()
        val landscapeId = myLandscapeId
        if (landscapeId == null) {
            // With no landscape from the server, airport locations (feature code AIRP) fall back
            // to a fixed airport landscape id, and every other location gets null.
            return if ("AIRP" == myFeatureCode) "com.yowindow.airport" else null
        }
        return LandscapeServer.resolvePhotoLandscapeUrl(landscapeId)
    }

    fun getId(): String {
        assertThread()
        return myId
    }

    val name: String
        get() {
            assertThread()
            return myName
        }

    fun getProviderId(requestId: String): String? {
        assertThread()
        // Only current and forecast are stored per location, while nowcasting always maps to a
        // fixed provider id.
        when (requestId) {
            "current" -> return myCurrentProviderId
            "forecast" -> return myForecastProviderId
            "nowcasting" -> return "foreca-nowcasting"
        }
        // Any other request id is logged and then rejected.
        ErrorLogger.errorLog.report("requestId", requestId)
        throw IllegalArgumentException("requestId unexpected")
    }

    val seasonMap: SeasonMap?
        get() {
            assertThread()
            return mySeasonMap
        }

    var stationInfo: StationInfo?
        get() {
            assertThread()
            return myStationInfo
        }
        set(value) {
            assertThread()
            val old = myStationInfo
            if (old === value) return
            // Same reference, or a new object with the same station id, is ignored, so the invalid
            // flag rises only when a station is set, cleared or replaced by a different id.
            if (value != null && old != null && old.getId() == value.getId()) return
            myStationInfo = value
            myIsInvalid = true
        }

    val isDistrict: Boolean
        get() {
            assertThread()
            // readServerNode drops a city id equal to the location's own id, so only a differing
            // city marks a district.
            return myCityId != null
        }

    fun readJson(json: JsonObject?): Boolean {
        assertThread()
        // Provider ids and the station are read even when readServerNode returned false for
        // missing coordinates.
        val result = readServerNode(json)
        myCurrentProviderId = JsonUtils.getString(json, "currentProviderId")
        myForecastProviderId = JsonUtils.getString(json, "forecastProviderId")
        val stationNode = JsonUtils.getObject(json, "station")
        myStationInfo = StationInfo.fromJson(stationNode)
        return result
    }

    /**
     * Reads the fields of the server node; the provider ids and the "station" node
     * are read by [readJson].
     *
     * @return false when the coordinates are missing
     * @throws IllegalStateException when id, name or path is missing
     */
    fun readServerNode(json: JsonObject?): Boolean {
        assertThread()
        // checkNotNull throws IllegalStateException when the id is missing or normalizes to null.
        myId = checkNotNull(LocationUtil.normalizeIdOrNull(JsonUtils.getString(json, "id")))
        myName = JsonUtils.getString(json, "name") ?: throw IllegalStateException("name is null")
        myPath = JsonUtils.getString(json, "path") ?: throw IllegalStateException("path is null")
        myCityId = JsonUtils.getString(json, "city")
        // A city id equal to the location's own id after normalization is reported and dropped.
        if (LocationUtil.normalizeIdOrNull(myId) == LocationUtil.normalizeIdOrNull(myCityId)) {
            ErrorLogger.errorLog.report("cityId", myCityId)
            ErrorLogger.errorLog.report(IllegalStateException("cityId matches regionId"))
            myCityId = null
        }
        myCityDigest = JsonUtils.getString(json, "e_city_digest")
        val lat = JsonUtils.getFloat(json, "latitude")
        val lon = JsonUtils.getFloat(json, "longitude")
        // Returning here keeps the old position, time zone, season map, ICAO code, digest, feature
        // code and landscapes, although id, name, path and city fields have already been replaced.
        if (java.lang.Float.isNaN(lat) || java.lang.Float.isNaN(lon)) {
            return false
        }
        myEarthPosition = GeoPosition(lat, lon)
        val timeZone = TimeFormatter.INSTANCE.parseTimeOffset(JsonUtils.getString(json, "e_time_zone"))
        if (!java.lang.Float.isNaN(timeZone)) {
            myTimeZone = timeZone
        }
        // Without a server season map, the hemisphere default is used, which depends on
        // myEarthPosition being set just above.
        var seasonMapText = JsonUtils.getString(json, "season_map")
        if (seasonMapText == null) {
            seasonMapText = defaultSeasonMapText
        }
        mySeasonMap = SeasonMap(seasonMapText)
        myIcao = JsonUtils.getString(json, "icao_id")
        // icao is read only when icao_id is absent, and writeJson writes only icao_id.
        if (myIcao == null) {
            myIcao = JsonUtils.getString(json, "icao")
        }
        myYrnoPath = JsonUtils.getString(json, "yrno_path")
        myDigest = JsonUtils.getString(json, "e_digest")
        myFeatureCode = JsonUtils.getString(json, "feature_code")
        myLandscapeItems = readJsonLandscapes(JsonUtils.getObject(json, "landscapes"))
        if (myLandscapeItems != null) {
            // The first item whose geoname id equals this location's id sets the landscape id; for
            // items A (geoname 7) and B (geoname 9) on location 9, B's shortId is chosen.
            for (receipt in myLandscapeItems!!) {
                if (myId == receipt.geonameId) {
                    myLandscapeId = receipt.shortId
                    break
                }
            }
        }
        return true
    }

    /**
     * Turns off assertThread for good; there is no way to unseal.
     */
    fun seal() {
        myIsSealed = true
    }

    /**
     * Copies the same data fields as copy(), keeping this instance's seal flag, invalid flag and
     * thread controller.
     */
    fun setContent(ob: ServerLocationInfo) {
        assertThread()
        myId = ob.myId
        myName = ob.myName
        myPath = ob.myPath
        myCityId = ob.myCityId
        myCityDigest = ob.myCityDigest
        myTimeZone = ob.myTimeZone
        myIcao = ob.myIcao
        myYrnoPath = ob.myYrnoPath
        myDigest = ob.myDigest
        myFeatureCode = ob.myFeatureCode
        myCurrentProviderId = ob.myCurrentProviderId
        myForecastProviderId = ob.myForecastProviderId
        myLandscapeId = ob.myLandscapeId
        myLandscapeItems = ob.myLandscapeItems?.clone()
        myStationInfo = ob.myStationInfo?.copy()
        myEarthPosition = ob.myEarthPosition.copy()
        mySeasonMap = ob.mySeasonMap?.copy()
    }

    fun setProviderId(requestId: String, providerId: String?) {
        assertThread()
        // Unchanged values return without invalidating, and this lookup already throws for unknown
        // request ids. "nowcasting" passes only when providerId equals its fixed id; any other
        // value reaches the else branch and throws.
        if (getProviderId(requestId) == providerId) return
        when (requestId) {
            "current" -> {
                myCurrentProviderId = providerId
                myIsInvalid = true
            }
            "forecast" -> {
                myForecastProviderId = providerId
                myIsInvalid = true
            }
            else -> {
                ErrorLogger.errorLog.report("requestId", requestId)
                throw IllegalArgumentException("requestId unexpected")
            }
        }
    }

    fun setThreadController(threadController: Controller) {
        myThreadController = threadController
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtils.put(map, "id", myId)
        JsonUtils.put(map, "name", myName)
        JsonUtils.put(map, "path", myPath)
        JsonUtils.put(map, "city", myCityId)
        JsonUtils.put(map, "e_city_digest", myCityDigest)
        // Coordinates are written as their string form.
        JsonUtils.put(map, "latitude", myEarthPosition.latitude.toString())
        JsonUtils.put(map, "longitude", myEarthPosition.longitude.toString())
        // The time zone is written through formatHourMinute, and readServerNode reads e_time_zone
        // back through parseTimeOffset.
        JsonUtils.put(map, "e_time_zone", TimeFormatter.INSTANCE.formatHourMinute(timeZone))
        if (mySeasonMap == null) {
            rs.lib.core.Log2.error("mySeasonMap is null")
        }
        JsonUtils.put(map, "season_map", mySeasonMap.toString())
        JsonUtils.put(map, "icao_id", myIcao)
        JsonUtils.put(map, "e_digest", myDigest)
        JsonUtils.put(map, "feature_code", myFeatureCode)
        JsonUtils.put(map, "currentProviderId", myCurrentProviderId)
        JsonUtils.put(map, "forecastProviderId", myForecastProviderId)
        myStationInfo?.let {
            val stationJson = mutableMapOf<String, JsonElement>()
            JsonUtils.put(map, "station", JsonObject(stationJson))
            it.writeJson(stationJson)
        }

        writeJsonLandscapes(map)
    }

    /**
     * One landscape entry from a landscapes "l" node, whose identity rests on shortId alone.
     */
    class LandscapeItem {
        @JvmField
        var shortId: String? = null
        @JvmField
        var name: String? = null
        var geonameId: String? = null
        @JvmField
        var version = 1
        @JvmField
        var views: Array<String>? = null

        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            val item = other as LandscapeItem
            // An item without a shortId never equals another object and matches only itself by
            // reference.
            return if (shortId != null && item.shortId != null) shortId == item.shortId else false
        }

        override fun hashCode(): Int {
            // A null shortId hashes to 0, which agrees with equals because such items only match
            // themselves.
            return if (shortId != null) shortId.hashCode() else 0
        }
    }

    val earthPosition: GeoPosition
        get() {
            assertThread()
            return myEarthPosition
        }
}
