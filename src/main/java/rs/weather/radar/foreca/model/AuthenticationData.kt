/*
 * Decoded by kotlinx.serialization from the token response. The two JSON keys map to accessToken
 * and expiresIn; if either key is missing, its field keeps its default of null or 0.
 */
package rs.weather.radar.foreca.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Answer of the radar server's token request. The timestamp (client time of receipt) and the
 * header value are filled in by ForecaSession, not read from the answer.
 */
@Serializable
class AuthenticationData(
    @JvmField @SerialName("access_token") var accessToken: String? = null,
    /** Lifetime of the token in seconds. */
    @JvmField @SerialName("expires_in") var expiresIn: Long = 0L
) {
    @JvmField @Transient var timestamp: Long = 0L
    @JvmField @Transient var authHeaderValue: String? = null
}
