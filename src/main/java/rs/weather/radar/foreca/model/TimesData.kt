package rs.weather.radar.foreca.model

import kotlinx.serialization.Serializable

/**
 * Times a layer has images for, as ISO strings in ascending order; current is the index of the
 * latest observed (not forecast) time.
 */
@Serializable
class TimesData(
    @JvmField val available: List<String>? = null,
    @JvmField val current: Int? = null
)
