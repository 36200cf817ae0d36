/*
 * Translates comma-separated English weather descriptions into the current locale and caches each
 * full input string. get registers a single listener on LocaleManager that empties the cache when
 * the locale changes. On a cache miss it calls getImpl, which splits the text on commas and hands
 * each piece to getLocalToken. getLocalToken strips a leading intensity word, a leading qualifier,
 * a trailing vicinity descriptor and a trailing postfix. It then looks up the remaining phenomenon
 * and rebuilds the pieces in a fixed order.
 */
package yo.lib.model.weather

import rs.lib.core.ErrorLogger
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.locale.LocaleManager

object SkyDescriptionLocale {

    private var onLocaleChange: Listener<Event>? = null

    /**
     * Each key is both the English prefix matched at the start of a token and the locale key
     * passed to LocaleManager. Only the first matching key is stripped.
     */
    private val prefix0Map: HashMap<String, String> by lazy {
        val result = HashMap<String, String>()
        result.put("Light", "Light")
        result.put("Heavy", "Heavy")
        result
    }

    private val prefixMap: HashMap<String, String> by lazy {
        val result = HashMap<String, String>()
        result.put("Shallow", "Shallow")
        result.put("Partial", "Partial")
        result.put("Patches", "Patches")
        result.put("Freezing", "Freezing")
        result.put("Blowing", "Blowing")
        result.put("Low Drifting", "Low Drifting")
        result
    }

    /**
     * The descriptor is matched only at the end of a token, and ourLastDescriptorKey is the key
     * used to look up its translation.
     */
    private var ourLastDescriptor = "In Vicinity"

    private var ourLastDescriptorKey = "In Vicinity"

    /**
     * Keys are English suffixes and values are locale keys, so "Showers" is translated through the
     * key "Shower".
     */
    private val postfixMap: HashMap<String, String> by lazy {
        val result = HashMap<String, String>()
        result.put("Showers", "Shower")
        result.put("Drizzle", "Drizzle")
        result
    }

    /**
     * Maps the phenomenon left after stripping to its locale key, and several phrases share a key.
     * For example, "Overcast" and "Cloudy" both resolve through "Cloudy".
     */
    private val phenomMap: HashMap<String, String> by lazy {
        val result = HashMap<String, String>()
        result.put("Clear", "Clear")
        result.put("Fair", "Fair")
        result.put("Cloudy", "Cloudy")
        result.put("Overcast", "Cloudy")
        result.put("Rain", "Rain")
        result.put("Sleet", "Sleet")
        result.put("Snow", "Snow")
        result.put("Showers", "Shower")
        result.put("Hail", "Hail")
        result.put("Thunderstorm", "Thunderstorm")
        result.put("Fog", "Fog")
        result.put("Mist", "Mist")
        result.put("Smoke", "Smoke")
        result.put("Sand", "Sand")
        result.put("Haze", "Haze")
        result.put("Spray", "Spray")
        result.put("Drizzle", "Drizzle")
        result.put("Snow And Thunder", "Snow And Thunder")
        result.put("Thunderstorm Rain", "Rain And Thunder")
        result.put("Thunderstorms and Rain", "Rain And Thunder")
        result.put("Sleet Showers", "Sleet Showers")
        result.put("Snow Showers", "Snow Showers")
        result.put("Partly Cloudy", "Partly Cloudy")
        result.put("Mostly Cloudy", "Mostly Cloudy")
        result.put("Showers With Thunder", "Shower With Thunder")
        result.put("Rain And Thunder", "Rain And Thunder")
        result.put("Snow Grains", "Snow Grains")
        result.put("Ice Crystals", "Ice Crystals")
        result.put("Ice Pellets", "Ice Pellets")
        result.put("Small Hail", "Small Hail")
        result.put("Unknown Precipitation", "Unknown Precipitation")
        result.put("Volkanic Ash", "Volkanic Ash")
        result.put("Widespread Dust Haze", "Widespread Dust Haze")
        result.put("Well Developed Dust / Sand Whirls", "Sand Whirls")
        result.put("Scattered Clouds", "Scattered Clouds")
        result
    }

    private val ourTextToLocalMap = HashMap<String, String>()

    @JvmStatic
    fun get(text: String): String {
        // The listener is created on the first call and stored, so later calls never register it
        // again.
        if (onLocaleChange == null) {
            onLocaleChange = object : Listener<Event> {
                override fun onEvent(event: Event?) {
                    // Cached translations are stale after a locale change
                    ourTextToLocalMap.clear()
                }
            }
            LocaleManager.onChanged.add(onLocaleChange!!)
        }

        // The cache is keyed by the whole input, so the same string is parsed only once per
        // locale.
        var result: String? = ourTextToLocalMap[text]
        if (result == null) {
            result = getImpl(text)
            ourTextToLocalMap.put(text, result!!)
        }
        return result
    }

    private fun getImpl(text: String): String {
        // For "Light Rain Showers, Fog In Vicinity", the tokens are "Light Rain Showers" and " Fog
        // In Vicinity". The translated tokens are rejoined with ", ".
        val tokens = text.split(",")
        var result = ""
        for (token in tokens) {
            val localToken = getLocalToken(token)
            if (result != "") result += ", "
            result += localToken
        }

        return result
    }

    private fun getLocalToken(token: String): String {
        var token = token

        // Trimming removes the space that follows each comma, along with any control characters.
        token = token.trim { it <= ' ' }

        var intensityText: String? = null
        for (key in prefix0Map.keys) {
            if (token.indexOf(key) == 0) {
                intensityText = LocaleManager.getString(prefix0Map[key] as String)
                if (intensityText == null) intensityText = key
                token = token.substring(key.length).trim { it <= ' ' }
                break
            }
        }

        var qualifierText: String? = null
        for (key in prefixMap.keys) {
            if (token.indexOf(key) == 0) {
                qualifierText = LocaleManager.getString(prefixMap[key] as String)
                if (qualifierText == null) qualifierText = key
                token = token.substring(key.length).trim { it <= ' ' }
                break
            }
        }

        var descriptorText: String? = null
        var result = token.lastIndexOf(ourLastDescriptor)
        // For "Fog In Vicinity" (length 15), lastIndexOf gives 4, which equals 15 − 11. That
        // confirms the descriptor is a true suffix, so the token becomes "Fog".
        if (result == token.length - ourLastDescriptor.length && result != -1) {
            descriptorText = LocaleManager.getString(ourLastDescriptorKey)
            token = token.substring(0, result).trim { it <= ' ' }
        }
        var postfixText: String? = null
        // Without this check, "Snow Showers" would be split into "Snow" plus a postfix instead of
        // being looked up as one phrase.
        if (token != "Snow Showers") {
            for (key in postfixMap.keys) {
                result = token.lastIndexOf(key)
                // The result != 0 test stops a token that is only "Showers" or "Drizzle" from
                // being stripped to an empty string. For "Rain Showers", the match is at 5 = 12 −
                // 7, so the token becomes "Rain".
                if (result == token.length - key.length && result != -1 && result != 0) {
                    postfixText = LocaleManager.getString(postfixMap[key] as String)
                    token = token.substring(0, result).trim { it <= ' ' }
                    break
                }
            }
        }

        var phenomenonText: String? = null
        if (phenomMap[token] != null) {
            phenomenonText = LocaleManager.getString(phenomMap[token] as String)
        }

        // If no translation is found, the English remainder is reported and kept unchanged in the
        // output.
        if (phenomenonText == null) {
            ErrorLogger.ErrorLog.warning("token", token)
            ErrorLogger.ErrorLog.report(IllegalStateException("token translation not found"))
        }
        else {
            token = phenomenonText
        }

        // The pieces are assembled as intensity, qualifier, phenomenon, postfix, descriptor.
        // "Light Rain Showers" therefore becomes the translations of Light, Rain and Shower in
        // that order.
        var localToken = ""
        if (intensityText != null) {
            localToken += intensityText + " "
        }
        if (qualifierText != null) {
            localToken += qualifierText + " "
        }
        localToken += token
        if (postfixText != null) {
            localToken += " " + postfixText
        }
        if (descriptorText != null) {
            localToken += " " + descriptorText
        }

        return localToken
    }
}
