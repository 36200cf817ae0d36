/*
 * Holds the weather server settings and builds the query URL for its world request. A single
 * shared instance is created by initialize. requireInstance, getInstance, get and factory all
 * return that shared instance. buildRequestUrl combines the endpoint with a version, any extra
 * parameters and a language, and it reads the version from the shared instance.
 */
package app.server.config

import rs.lib.mp.collection.InsertionOrderMap
import rs.lib.mp.locale.LocaleManager

class ServerConfig {
    @JvmField
    var label: String? = null

    var serverUrl: String
    val extraParams: InsertionOrderMap = InsertionOrderMap()

    @JvmField
    var version = 0

    constructor(inputServerUrl: String) {
        serverUrl = inputServerUrl
    }

    /**
     * Cuts the serverUrl at the known domain suffix. It then drops the first seven characters if
     * the http prefix appears anywhere in the result.
     */
    val host: String
        get() {
            var result = serverUrl
            var i = result.indexOf(".weatherhost.example")
            if (i != -1) {
                result = result.substring(0, i)
            }
            i = result.indexOf("http://")
            if (i != -1) {
                result = result.substring(7)
            }
            return result
        }

    val bag: InsertionOrderMap
        get() = extraParams

    /**
     * Location search server, the label.
     */
    val locationServerUrl: String?
        get() = label

    val serverEndpoint: String
        get() = serverUrl + "/cgi-bin/wimo/server/index.pl"

    fun buildRequestUrl(): StringBuilder {
        val link = StringBuilder()
        link.append(serverEndpoint)
        link.append("?")
        link.append("request=world")

        // The version is read from the singleton, not from this object. Calling this before
        // initialize throws an uninitialized lateinit error.
        val useVersion = requireInstance().version
        // A version of 1 adds only the version parameter, 2 or higher also adds the language, and
        // 0 adds neither.
        if (useVersion != 0) {
            link.append("&version=$useVersion")
        }

        // additional params
        val extra = extraParams
        // Keys are written in the map's order list. A key whose value is null is written without
        // an equals sign or a value.
        for (key in extra.order) {
            val value = extra.get(key)
            if (value != null) {
                link.append("&")
                link.append(key)
                link.append("=")
                link.append(value)
            } else {
                link.append("&")
                link.append(key)
            }
        }

        // lang
        if (useVersion >= 2) {
            // The lang parameter is left out when the current locale has no language code.
            val lang = LocaleManager.getLanguageCode(LocaleManager.getLocale())
            if (lang != null) {
                link.append("&lang=$lang")
            }
        }
        return link
    }

    companion object {
        private lateinit var instance: ServerConfig

        @JvmStatic
        fun initialize(serverUrl: String): ServerConfig {
            // Each call replaces the shared instance, and any earlier one is no longer returned.
            instance = ServerConfig(serverUrl)
            return instance
        }

        @JvmStatic
        fun requireInstance(): ServerConfig {
            return instance
        }

        @JvmField
        val factory: Companion = this

        @JvmStatic
        fun getInstance(): ServerConfig = instance

        fun get(): ServerConfig = instance
    }
}
