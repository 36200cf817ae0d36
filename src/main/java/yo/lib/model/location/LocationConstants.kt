/*
 * Holds fixed lookups keyed by a country's GeoNames id written as a string. The two-letter code
 * map covers every id used by the other tables, so any id found in them can be turned into a code.
 * Callers read traffic side and weekend membership straight from the public fields. Radar coverage
 * goes through the two functions, which check a private set.
 */
package yo.lib.model.location

/**
 * Country facts keyed by the GeoNames id of the country (the first segment of a location path).
 */
object LocationConstants {
    /**
     * The keys are decimal id strings, not numbers, so a lookup must use the same text. A missing
     * id gives null through get.
     */
    @JvmField
    val geonameIdToCountryCode: Map<String, String> = mapOf(
        "6252001" to "us", "6251999" to "ca", "3996063" to "mx", "3469034" to "br", "3865483" to "ar",
        "3895114" to "cl", "3686110" to "co", "3932488" to "pe", "3625428" to "ve", "3489940" to "jm",
        "2635167" to "gb", "2963597" to "ie", "2921044" to "de", "3017382" to "fr", "3175395" to "it",
        "2510769" to "es", "2264397" to "pt", "2750405" to "nl", "2802361" to "be", "2960313" to "lu",
        "2658434" to "ch", "2782113" to "at", "798544" to "pl", "3077311" to "cz", "3057568" to "sk",
        "719819" to "hu", "798549" to "ro", "732800" to "bg", "390903" to "gr", "146669" to "cy",
        "2562770" to "mt", "2661886" to "se", "3144096" to "no", "660013" to "fi", "2623032" to "dk",
        "2629691" to "is", "453733" to "ee", "458258" to "lv", "597427" to "lt", "3202326" to "hr",
        "3190538" to "si", "3277605" to "ba", "6290252" to "rs", "3194884" to "me", "718075" to "mk",
        "783754" to "al", "2017370" to "ru", "690791" to "ua", "630336" to "by", "617790" to "md",
        "1522867" to "kz", "614540" to "ge", "174982" to "am", "587116" to "az", "1512440" to "uz",
        "1527747" to "kg", "1220409" to "tj", "1218197" to "tm", "298795" to "tr", "294640" to "il",
        "357994" to "eg", "102358" to "sa", "290557" to "ae", "289688" to "qa", "285570" to "kw",
        "290291" to "bh", "286963" to "om", "69543" to "ye", "99237" to "iq", "248816" to "jo",
        "272103" to "lb", "163843" to "sy", "130758" to "ir", "1149361" to "af", "1168579" to "pk",
        "1269750" to "in", "1210997" to "bd", "1227603" to "lk", "1282988" to "np", "1814991" to "cn",
        "1668284" to "tw", "1819730" to "hk", "1861060" to "jp", "1835841" to "kr", "2029969" to "mn",
        "1605651" to "th", "1562822" to "vn", "1733045" to "my", "1880251" to "sg", "1643084" to "id",
        "1694008" to "ph", "2077456" to "au", "2186224" to "nz", "953987" to "za", "2328926" to "ng",
        "192950" to "ke", "2542007" to "ma", "2589581" to "dz", "2464461" to "tn", "2215636" to "ly",
        "366755" to "sd", "1282028" to "mv"
    )

    /**
     * This is an array rather than a set, so a contains check scans it from end to end.
     */
    @JvmField
    val LEFT_HAND_TRAFFIC_COUNTRIES: Array<String> = arrayOf(
        "2635167", "2963597", "146669", "2562770", "1861060", "2077456", "2186224", "1269750", "953987",
        "1643084", "1605651", "1733045", "1880251", "1819730", "1168579", "1210997", "1227603", "1282988",
        "192950", "3489940", "1282028"
    )

    /**
     * A set, so a contains check is a hash lookup rather than a scan.
     */
    @JvmField
    val FRI_SAT_WEEKEND_COUNTRIES_SET: Set<String> = setOf(
        "102358", "357994", "294640", "99237", "248816", "285570", "289688", "290291", "286963",
        "163843", "366755", "2589581", "2215636", "69543", "1210997", "1282028"
    )

    private val FORECA_EUROPEAN_RADAR_COUNTRIES: Set<String> = setOf(
        "2635167", "2963597", "2921044", "3017382", "3175395", "2510769", "2264397", "2750405", "2802361",
        "2960313", "2658434", "2782113", "798544", "3077311", "3057568", "719819", "798549", "732800",
        "390903", "146669", "2562770", "2661886", "3144096", "660013", "2623032", "2629691", "453733",
        "458258", "597427", "3202326", "3190538", "3277605", "6290252", "3194884", "718075", "783754"
    )

    @JvmStatic
    fun isForecaEuropeanRadarCountry(countryId: String?): Boolean {
        // A null id returns false, since the set holds no null.
        return FORECA_EUROPEAN_RADAR_COUNTRIES.contains(countryId)
    }

    /**
     * Foreca radar covers Europe, Japan and Australia.
     */
    @JvmStatic
    fun isForecaRadarCountry(countryId: String?): Boolean {
        // The two extra ids are the ones that geonameIdToCountryCode maps to jp and au. Kotlin's
        // == on strings compares content and is false for null, so a null id gives false on both
        // sides.
        return isForecaEuropeanRadarCountry(countryId) || countryId == "1861060" || countryId == "2077456"
    }
}
