/*
 * Describes one location lookup, made by id or by coordinates. The constructor strips a leading
 * "gn " from the id and rejects "#home". setCoordinates stores a latitude and longitude pair, and
 * toString prints the id when there is one, otherwise validity or coordinates.
 */
package yo.lib.model.location

import app.core.DebugLog

class ServerLocationInfoRequest(id: String?) {
    var isValid = false
        private set

    @JvmField
    var clientItem: String? = null

    var id: String? = id

    var isForceUpdate = false

    @JvmField
    var isBackground = false
    var latitude = 0f
        private set
    var longitude = 0f
        private set


    init {
        // For example, "gn 42" becomes "42".
        if (id != null && id.startsWith("gn ")) this.id = id.substring(3)
        if ("#home" == this.id) throw RuntimeException("Unexpected locationId: " + this.id)
        isValid = true
    }

    fun haveCoordinates(): Boolean {
        return !latitude.isNaN() && !longitude.isNaN()
    }

    fun setCoordinates(latitude: Float, longitude: Float) {
        // A pair with either value NaN is logged and dropped, leaving the previous coordinates and
        // isValid unchanged.
        if (latitude.isNaN() || longitude.isNaN()) {
            DebugLog.logSevere("setCoordinates(), unexpected params, lat=" + latitude + ", lon=" + longitude)
            return
        }
        this.latitude = latitude
        this.longitude = longitude
        isValid = true
    }

    override fun toString(): String {
        val b = StringBuilder()
        if (id != null) {
            return b.append("id  \"").append(id).append("\"").toString()
        } else if (latitude.isNaN() && longitude.isNaN()) {
            return b.append("valid=").append(isValid).toString()
        } else {
            return b.append("lat=").append(latitude).append(", lon=").append(longitude).toString()
        }
    }

    companion object {
        const val AUTO = "auto"
    }
}
