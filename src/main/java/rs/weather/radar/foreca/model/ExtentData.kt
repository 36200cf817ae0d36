package rs.weather.radar.foreca.model

import kotlinx.serialization.Serializable

/**
 * Zoom levels a layer is served at; both bounds are inclusive.
 */
@Serializable
class ExtentData(@JvmField val minZoom: Int = 0, @JvmField val maxZoom: Int = 0)
