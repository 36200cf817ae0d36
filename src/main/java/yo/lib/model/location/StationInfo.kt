package yo.lib.model.location

import app.events.EventDispatcher
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.core.ErrorLogger
import rs.lib.mp.astro.GeoPosition
import rs.lib.mp.json.JsonUtils
import rs.lib.util.ObjectUtil

/**
 * Weather station identity: id, name and optional earth position.
 * An id with the "pws:" prefix marks a personal weather station, cleanId is the id without that prefix.
 * For example:
 * id = pws:city:HR01, cleanId = city:HR01
 */
class StationInfo private constructor() : EventDispatcher() {
    private var id: String? = null

    private var isPws = false

    private var name: String? = null

    private var earthPosition: GeoPosition? = null

    private var cleanId: String? = null

    @Synchronized
    fun getId(): String? {
        return id
    }

    @Synchronized
    fun getCleanId(): String? {
        return cleanId
    }

    @Synchronized
    fun getName(): String? {
        return name
    }

    @Synchronized
    fun setName(name: String?) {
        this.name = name
    }

    @Synchronized
    fun isPws(): Boolean {
        return isPws
    }

    @Synchronized
    fun getEarthPosition(): GeoPosition? {
        return earthPosition
    }

    @Synchronized
    private fun setId(id: String, type: String) {
        // An equal id skips all work, so isPws and cleanId keep their earlier values; isPws is
        // never reset to false here.
        if (ObjectUtil.areEqual(this.id, id)) return

        this.id = id

        // make cleanId
        val idx = id.indexOf(PWS_PREFIX)
        cleanId = this.id
        if (idx != -1) {
            cleanId = id.substring(PWS_PREFIX.length)
            this.isPws = true
        }

        // add pws prefix for pws type
        if (ObjectUtil.areEqual(type, TYPE_PWS)) {
            this.isPws = true
            this.id = PWS_PREFIX + this.id
        }
    }

    fun copy(): StationInfo {
        val result = StationInfo()
        result.id = this.id
        result.name = this.name
        result.earthPosition = this.earthPosition
        result.cleanId = this.cleanId
        result.isPws = this.isPws
        // This replaces the position assigned above with its own copy, so the two objects do not
        // share a GeoPosition.
        result.earthPosition = this.earthPosition?.copy()
        return result
    }

    @Synchronized
    fun readJson(json: JsonObject?): Boolean {
        if (json == null) return false


        val id = JsonUtils.getString(json, "id")
        val type = JsonUtils.getString(json, "type")

        // A missing id makes the read fail and leaves this object unchanged. A missing type
        // becomes "", which never matches TYPE_PWS.
        if (id == null) {
            ErrorLogger.ErrorLog.logError(IllegalArgumentException("id is null"))
            return false
        }
        setId(id, type ?: "")
        this.name = JsonUtils.getString(json, "name")
        val latitude = JsonUtils.getFloat(json, "latitude")
        val longitude = JsonUtils.getFloat(json, "longitude")
        // The position is replaced only when both values are not NaN; otherwise any earlier
        // position stays.
        if (!java.lang.Float.isNaN(latitude) && !java.lang.Float.isNaN(longitude)) {
            this.earthPosition = GeoPosition(latitude, longitude)
        }
        return true
    }

    override fun toString(): String {
        return "id=" + this.id + ", name=" + this.name
    }

    @Synchronized
    fun writeJson(map: MutableMap<String, JsonElement>) {
        // No type is written, because the id already carries the "pws:" prefix. Reading it back
        // sets isPws again through the prefix check.
        JsonUtils.putString(map, "id", this.id)
        JsonUtils.putString(map, "name", this.name)
        this.earthPosition?.let {
            JsonUtils.putString(map, "latitude", it.latitude.toString())
            JsonUtils.putString(map, "longitude", it.longitude.toString())
        }
    }

    companion object {
        const val PWS_PREFIX = "pws:"
        const val TYPE_PWS = "pws"

        @JvmStatic
        fun fromJson(json: JsonObject?): StationInfo? {
            val info = StationInfo()
            // This returns null when json is null or has no id.
            return if (!info.readJson(json)) null else info
        }
    }

}
