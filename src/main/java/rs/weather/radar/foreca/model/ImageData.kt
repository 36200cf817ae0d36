package rs.weather.radar.foreca.model

import kotlinx.serialization.Serializable

/**
 * One image layer of the capabilities: its id (RadarType.layerId), zoom extent and times.
 */
@Serializable
class ImageData(
    @JvmField val id: Int = 0,
    @JvmField val title: String? = null,
    @JvmField val extent: ExtentData? = null,
    @JvmField val times: TimesData? = null
)
