package rs.weather.radar.foreca.model

import kotlinx.serialization.Serializable

/**
 * The radar server's list of image layers, each with its zoom extent and available times.
 */
@Serializable
class CapabilitiesData(@JvmField val images: List<ImageData> = emptyList()) {
    /** The layer with the given id, or null when the server does not offer it. */
    fun getImageData(id: Int): ImageData? = images.firstOrNull { it.id == id }
}
