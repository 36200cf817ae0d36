/*
 * Holds one optional string stored under keyName and moves it between this entity's JSON forms.
 * fillMap and toJson let the base class write first and then add the string; reflectJson reads it
 * back from the same key.
 */
package yo.lib.model.yodata

import app.jsonload.JsonUtil

import kotlinx.serialization.json.JsonElement

import org.json.JSONObject

import rs.lib.mp.json.JsonUtils

class YoValue(var value: String?, private val keyName: String) : YoDataEntity() {
    override fun fillMap(map: MutableMap<String, JsonElement>) {
        super.fillMap(map)

        // A null value leaves the key out of the map.
        val valuez = value ?: return
        when (valuez) {
            is String -> JsonUtils.putString(map, keyName, valuez)
            else -> throw IllegalArgumentException("NOT implemented: $value")
        }


    }

    override fun reflectJson(json: JSONObject?) {
        super.reflectJson(json)
        value = JsonUtil.getOptString(json, keyName) as String
    }

    override fun toJson(): JSONObject {
        val json = super.toJson()
        // As in fillMap, a null value returns the base JSON without the key.
        val valuez = value ?: return json
        when (valuez) {
            is String -> JsonUtil.putString(json, keyName, valuez)
            else -> throw IllegalArgumentException("NOT implemented: $value")
        }


        return json
    }
}
