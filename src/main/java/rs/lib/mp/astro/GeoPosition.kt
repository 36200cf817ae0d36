/*
 * Mutable coordinate pair; copy returns a separate object, so later changes to either one do not
 * reach the other.
 */
package rs.lib.mp.astro

/**
 * A point on the earth: latitude and longitude in degrees.
 */
class GeoPosition(var latitude: Float, var longitude: Float) {
    fun copy(): GeoPosition = GeoPosition(latitude, longitude)

    override fun toString(): String = "lat=$latitude, lon=$longitude"
}
