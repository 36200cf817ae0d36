/*
 * Holds the application locale, the system locale and a map of translations per locale, and turns
 * string keys into localized text. A lookup tries the current locale, then English, then returns
 * the key itself. getFormattedString fills numbered {n} placeholders in the result of that lookup.
 * setLocale updates the right-to-left flags and notifies onChanged listeners, while the system
 * locale, set on its own, drives checks such as isRuOrUk. The short aliases get, translate,
 * format, getLanguage and the vararg getString forward to these methods.
 */
package rs.lib.mp.locale

import rs.lib.core.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.LocaleProvider

object LocaleManager {
    var provider: LocaleProvider? = null
    private var locale: String? = null
    @JvmField
    val onChanged = Signal<Event>()
    /**
     * setLocale sets both right-to-left flags together.
     */
    @JvmField
    var isRtl = false
    @JvmField
    var isRtlLayout = false

    /**
     * Locale translations.
     * [ locale id: { key: string }]
     */
    private val translations = HashMap<String, MutableMap<String, String>>()


    var ourSystemLocale: String? = null

    /**
     * [ locale: { "key": "string" } ]
     */
    @JvmStatic
    fun getTranslations(): HashMap<String, MutableMap<String, String>> {
        // Returns the live map, so entries that callers add become visible to every later lookup.
        return translations
    }

    /**
     * Set by the first setLocale call that changes the locale and never cleared in this object.
     */
    private var localeChanged: Boolean = false

    @JvmStatic
    val isLocaleChanged: Boolean
        get() {
            return localeChanged
        }

    @JvmStatic
    fun getLocalString(key: String): String? {
        // Null when the current locale has no map or its map lacks the key; an empty string is
        // returned as is.
        return translations.get(locale)?.get(key)
    }

    @JvmStatic
    fun getLocale(): String? = locale

    @JvmStatic
    val systemLocale: String?
        get() = ourSystemLocale


    @JvmStatic
    val isRuOrUk: Boolean
        get() {            // Russian or Ukrainian
            // Reads the system locale, not the application locale; a null language code makes both
            // comparisons false.
            return getLanguageCode(ourSystemLocale)?.lowercase().let {
                "ru" == it || "uk" == it
            }
        }

    @JvmStatic
    val isFinnish: Boolean
        get() {
            return getLanguageCode(ourSystemLocale)?.lowercase().let {
                "fi" == it
            }
        }

    @JvmStatic
    val isBritishEnglish: Boolean
        get() = "en-UK" == ourSystemLocale || "en-GB" == ourSystemLocale

    @JvmStatic
    val isAmericanEnglish: Boolean
        get() = "en-US" == ourSystemLocale

    /**
     *  Returns the translation of the key for the current locale,
     *  falling back to English and then to the key itself.
     */
    @JvmStatic
    fun getString(key: String): String {
        // Both locales must be set first, or the lookup throws.
        if (locale == null) {
            throw IllegalStateException("ourLocale is null")
        }
        if (ourSystemLocale == null) {
            throw IllegalStateException("ourSystemLocale is null")
        }

        var translation = getLocalString(key)
        // If there is no translation, get eng. one.
        if (translation == null || translation == "") {
            translation = translations.get("en")?.get(key)
        }
        // An empty translation counts as missing, so a key with no translation in either map, such
        // as "Hello", comes back as "Hello".
        return if (translation == null || translation == "") key else translation
    }

    @JvmStatic
    fun getLanguageCode(locale: String?): String? {
        // In case like en-US
        return if (locale == null || locale == "") locale
        else if (locale.indexOf("-") == 2) locale.substring(0, 2) else locale
    }

    /**
     * Sets the application locale and notifies listeners of the change.
     */
    @JvmStatic
    fun setLocale(locale: String?) {
        // Setting the same locale again changes nothing and dispatches no event.
        if (LocaleManager.locale == locale) return
        LocaleManager.locale = locale
        localeChanged = true
        val lang = getLanguageCode(locale)
        // Only Arabic and Farsi turn on right-to-left.
        isRtlLayout = "ar" == lang || "fa" == lang
        isRtl = isRtlLayout
        // Listeners receive null as the event.
        onChanged.dispatch(null)
    }

    @JvmStatic
    val optionsLabel: String
        get() {
            val label = getString("Options")
            // If "Options" has no translation, getString returns the key itself, so the label
            // becomes "Settings".
            return if ("Options" != label) label else "Settings"
        }

    @JvmStatic
    val doneLabel: String
        get() {
            // English skips the lookup; other languages fall back to the translation of "Finish"
            // when "Done" has none.
            if ("en" != getLanguageCode(locale)) {
                val label = getString("Done")
                return if ("Done" != label) label else getString("Finish")
            }
            return "Done"
        }

    /**
     * Formatting support for localized strings.
     * Substitution is done by index, NOT by substitional word.
     */
    @JvmStatic
    fun getFormattedString(key: String, vararg args: String): String {
        val s = getString(key)
        var sb = StringBuilder()
        var sbNumber = StringBuilder()
        var parsingNumber = false

        // Scans one character at a time: "{" starts an index, digits extend it and "}" replaces it
        // with that argument. For "{1} of {0}" with "3" and "10" the result is "10 of 3".
        for (i in 0..s.length - 1) {
            val c = s.substring(i, i + 1)
            val number: Int
            var cNum = -1
            try {
                // Only a single digit converts; any other character leaves cNum at -1.
                cNum = c.toInt()
            } catch (nfe: NumberFormatException) {
            }

            if (parsingNumber) {
                // Found the number
                if (cNum != -1) {
                    sbNumber.append(cNum)
                    continue
                }

                // Number ended
                if ("}" == c) {
                    // An empty index, as in "{}", fails to parse and becomes -1.
                    number = try {
                        Integer.parseInt(sbNumber.toString())
                    } catch (nfe: NumberFormatException) {
                        -1
                    }

                    // An out-of-range index is logged and its placeholder is dropped from the
                    // output.
                    if (number >= 0 && number + 1 <= args.size) {
                        sb.append(args[number])
                    } else {
                        Log2.warning("Unexpected index value, index=" + number + ", arguments.length=" + args.size + ", key=" + key)
                    }

                    sbNumber = StringBuilder()
                    parsingNumber = false
                    continue
                }
            }

            // A "{" followed directly by a character other than a digit or "}" is dropped, so "{x"
            // gives "x".
            if ("{" == c) {
                parsingNumber = true
            } else {
                sb.append(c)
                parsingNumber = false
            }
        }

        return sb.toString()
    }

    @JvmStatic
    fun normalizeLocale(isoLanguage: String, isoCountry: String): String {
        // Joins language and country with a hyphen, then maps special cases: "zh-CN" to "chs",
        // "zh-HK" and "zh-TW" to "cht", "nb-NO" to "no-NO" and "in-ID" to "id". An empty country
        // gives the language alone.
        var locale = isoLanguage

        if (isoCountry != "") {
            locale += "-$isoCountry"
        }

        if ("zh-CN" == locale) {
            locale = "chs"
        }
        if ("zh-HK" == locale) {
            locale = "cht"
        }
        if ("zh-TW" == locale) {
            locale = "cht"
        }

        if ("nb-NO" == locale) {
            locale = "no-NO"
        }

        if ("in-ID" == locale) {
            locale = "id"
        }
        return locale
    }
    @JvmStatic
    fun get(key: String): String = getString(key)

    @JvmStatic
    fun translate(key: String): String = getString(key)

    @JvmStatic
    fun format(key: String, vararg args: String): String = getFormattedString(key, *args)

    @JvmStatic
    fun getLanguage(locale: String?): String? = getLanguageCode(locale)

    @JvmStatic
    fun setSystemLocale(locale: String?) {
        // Only stores the value; unlike setLocale, it dispatches no event and leaves the
        // right-to-left flags unchanged.
        ourSystemLocale = locale
    }

    /**
     * The translation of the key with {0}, {1}... replaced by the arguments.
     */
    @JvmStatic
    fun getString(key: String, vararg args: String): String = getFormattedString(key, *args)
}
