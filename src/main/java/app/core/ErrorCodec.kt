/*
 * Converts RsError to and from three JSON fields, shared through one instance.
 */
package app.core

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.core.RsError
import rs.lib.mp.json.JsonUtils

/**
 * Stores an RsError as JSON {id, message, internalMessage} and reads it back.
 */
class ErrorCodec {
    fun fromJson(json: JsonObject): RsError {
        // When getString gives null for id, "error" is used; the two messages are passed on as
        // given, null included.
        val id = JsonUtils.getString(json, "id") ?: "error"
        return RsError(id, JsonUtils.getString(json, "message"), JsonUtils.getString(json, "internalMessage"))
    }

    fun writeTo(error: RsError, map: MutableMap<String, JsonElement>) {
        JsonUtils.put(map, "id", error.id)
        JsonUtils.put(map, "message", error.errorMessage)
        JsonUtils.put(map, "internalMessage", error.internalMessage)
    }

    companion object {
        /**
         * Java reaches it as the field ErrorCodec.instance.
         */
        @JvmField
        val instance = ErrorCodec()
    }
}
