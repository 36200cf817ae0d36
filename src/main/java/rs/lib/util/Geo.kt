/*
 * Computes great-circle distance on a sphere of the mean Earth radius; it holds no state.
 */
package rs.lib.util

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    private const val EARTH_RADIUS_METERS = 6371000.0

    /**
     * Great-circle distance in meters between two points given in degrees (haversine).
     */
    @JvmStatic
    fun distance(lat1: Float, lon1: Float, lat2: Float, lon2: Float): Double {
        // Two points one degree of latitude apart on one meridian come out at about 111195 m,
        // which is 6371000 times pi over 180.
        val dLat = Math.toRadians((lat2 - lat1).toDouble())
        val dLon = Math.toRadians((lon2 - lon1).toDouble())
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1.toDouble())) * cos(Math.toRadians(lat2.toDouble())) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(a))
    }
}
