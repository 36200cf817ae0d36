/*
 * Turns a MomentWeather reading into localized display strings for description, temperature, dew
 * point, feels-like, humidity, pressure, visibility, wind and update time, plus a provider
 * caption. Each formatter checks the reading's have flag and the field's error (most also its
 * expiry) and falls back to a question mark or an empty string. Numbers go through the shared
 * UnitManager instance, which converts them to the current unit system. Wind bearings are mapped
 * onto a 16-sector compass whose labels come from LocaleManager. Update age is computed once by
 * getWeatherAgeSec and reused by the title, "just now" test and age text.
 */
package yo.lib.model.weather

import app.units.UnitManager
import app.units.UnitFormatter as Units
import rs.lib.core.ErrorLogger
import rs.lib.core.Log2
import rs.lib.mp.locale.LocaleManager
import rs.lib.mp.time.DateUtil
import rs.lib.time.TimeFormatter
import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.yodata.YoNumber
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

object WeatherUtil {
    /**
     * 360 / 16 / 2 = 11.25°, half the width of one of sixteen compass sectors.
     */
    private val HALF_SECTOR_ANGLE = 360f / 16f / 2f
    /**
     * Placeholder for any unknown value, not only temperature; it is also returned by the wind
     * speed and update age formatters.
     */
    const val TEMPERATURE_UNKNOWN = "?"

    @JvmStatic
    fun compareIntensity(intensity1: String?, intensity2: String?): Int {
        // Ranks by getIntensityInt, so "heavy" against "light" gives 3 - 1 = 2, and null or an
        // unrecognised string ranks as 0.
        return getIntensityInt(intensity1) - getIntensityInt(intensity2)
    }

    @JvmStatic
    fun formatDescription(weather: MomentWeather): String {
        val p = weather.sky.description
        val error = p.error
        var during: String
        // An error or a reading with no data shows the label plus the placeholder. Otherwise value
        // must be set, or IllegalStateException is thrown.
        during = if (error != null || !weather.have) {
            LocaleManager.getString("Description") + " " + TEMPERATURE_UNKNOWN
        } else {
            val value = p.value
            if (value == null) throw IllegalStateException("param.value is null")
            if (p.noTranslate) {
                value
            } else {
                // Looks up a localized phrase and falls back to the raw text when no translation
                // exists.
                SkyDescriptionLocale.get(value) ?: value
            }
        }
        return during
    }

    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String {
        val pp = weather.dewPoint
        var s: String
        val unitManager = UnitManager.geti()
        s = LocaleManager.getString("Dew point")
        // Unlike feels-like and humidity, dew point also shows the placeholder once the reading
        // has expired.
        if ((pp.error == null) and weather.have and !weather.isExpired) {
            s += " " + unitManager.formatValue("temperature", pp.value, false) + "°"
        } else {
            s += " " + TEMPERATURE_UNKNOWN
        }
        return s
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String {
        val p = weather.feelsLikeTemperature
        var s: String
        val unitManager = UnitManager.geti()
        s = LocaleManager.getString("Feels like") + " "
        if ((p.error == null) and weather.have) {
            s += unitManager.formatValue("temperature", p.value, false) + "°"
        } else {
            s += TEMPERATURE_UNKNOWN
        }
        return s
    }

    @JvmStatic
    fun formatForecastProvider(providerId: String): String {
        // Ids other than the four listed give an empty string, so callers get no caption rather
        // than an error.
        var s = ""
        if ("yrno" == providerId) {
            s = LocaleManager.getFormattedString("Forecast from {0}", "MET Norway")
        }
        if ("nws" == providerId) {
            s = LocaleManager.getFormattedString("Forecast from {0}", "NWS")
        }
        if ("owm" == providerId) {
            s = LocaleManager.getFormattedString("Forecast from {0}", "OWM")
        }
        if ("foreca" == providerId) {
            s = LocaleManager.getFormattedString("Forecast from {0}", "Foreca")
        }
        return s
    }

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        val p = weather.humidity
        var s: String
        s = LocaleManager.getString("Humidity") + " "
        if ((p.error == null) and weather.have) {
            // A NaN value with no error is logged with the full reading and shown as unknown
            // instead of formatting NaN.
            if (java.lang.Float.isNaN(p.value)) {
                ErrorLogger.ErrorLog.log("weather", weather.toString())
                ErrorLogger.ErrorLog.log(IllegalStateException("Humidity is null"))
                s += TEMPERATURE_UNKNOWN
            } else {
                // Humidity is a fraction: 0.634 becomes 63.4, rounds to 63 and shows as "63%".
                s += (p.value * 100).roundToInt().toString() + "%"
            }
        } else {
            s += TEMPERATURE_UNKNOWN
        }
        return s
    }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val pressure = weather.pressure
        val currentValue = pressure.value
        val unitManager = UnitManager.geti()
        val system = unitManager.currentSystem
        val level = system.pressureLevel
        var value = currentValue
        // The unit system decides whether the sea-level value or the station value is shown;
        // neither the error nor the have flag is checked here.
        if (level == "sea") {
            value = pressure.valueSea
        }
        return UnitManager.geti().formatValue("pressure", value, true)
    }

    @JvmStatic
    fun formatShorterWindDirection(weather: MomentWeather): String {
        val wind = weather.wind
        // Same checks as formatWindDirection(weather), but a variable direction gives an empty
        // string instead of the word "Variable".
        return if ((weather.have and !weather.isExpired) and (wind.error == null)) {
            val wd = wind.direction
            when {
                wd.variable -> {
                    ""
                }
                else -> formatWindDirection(wd.value, true, false)
            }
        } else ""
    }

    @JvmStatic
    @JvmOverloads
    fun formatTemperature(weather: MomentWeather, shortenText: Boolean, forAccuWeatherOverride: Boolean = false): String {
        // Shorthand that reads the reading's own air temperature; the four-argument overload
        // accepts any YoNumber.
        return formatTemperature(weather, weather.temperature, shortenText, forAccuWeatherOverride)
    }

    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, shortenText: Boolean): String {
        // A "just now" age is joined with a colon, otherwise with a space.
        return formatUpdateTimeTitle(weather, shortenText) +
                (if (isUpdatedJustNow(weather)) ": " else " ") +
                formatUpdateTimeWhen(weather)
    }

    @JvmStatic
    fun formatUpdateTimeTitle(weather: MomentWeather, shortenText: Boolean): String {
        var s: String
        val source = weather.source
        // Only a current reading with a station that is not substituted counts as observed.
        // Nowcasting shows "Updated" whether shortened or not, because the long form falls through
        // to the last branch.
        s = if ("current" == source) {
            if (weather.stationId == null || weather.isSubstituted) {
                LocaleManager.getString("Updated")
            } else {
                LocaleManager.getString("Observed")
            }
        } else if ("nowcasting" == source && shortenText) {
            LocaleManager.getString("Updated")
        } else if ("forecast" == source) {
            LocaleManager.getString("Forecast issued")
        } else {
            LocaleManager.getString("Updated")
        }
        return s
    }

    @JvmStatic
    fun formatUpdateTimeWhen(weather: MomentWeather): String {
        val ageSec = getWeatherAgeSec(weather)
        return when {
            // The -1 sentinel (no update time) is tested first, so an unknown age shows the
            // placeholder even though isUpdatedJustNow treats -1 as recent.
            ageSec != -1L -> {
                var s = TimeFormatter.formatTimeAgo(ageSec.toFloat(), false)
                if (isUpdatedJustNow(weather)) {
                    s = LocaleManager.getString("Just now")
                }
                s
            }
            else -> TEMPERATURE_UNKNOWN
        }
    }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        val visibility = weather.visibility.raw
        var s: String
        s = LocaleManager.getString("Visibility")
        if (visibility.error == null) {
            if (weather.have) {
                s += " " +
                        if (visibility.isUnlimited) {
                            LocaleManager.getString("Unlimited")
                        } else {
                            val d = visibility.distance
                            val manager = UnitManager.geti()
                            var unit = manager.getCurrentSystem().getUnit("distance")
                            // Short distances use the smaller unit: 1500 shows in m when the
                            // system unit is km, and in feet when it is mile. Other units are
                            // kept.
                            if (d < 2000) {
                                if ("mile" == unit) {
                                    unit = "foot"
                                } else if ("km" == unit) {
                                    unit = "m"
                                }
                            }
                            UnitManager.geti().formatValueInUnit("distance", d, true, unit)
                        }
                return s
            }
        }
        // Reached on an error or when the reading has no data; the success path returns early.
        s += " " + TEMPERATURE_UNKNOWN
        return s
    }

    @JvmStatic
    fun formatWindDirection(weather: MomentWeather): String {
        val wind = weather.wind
        return if ((weather.have and !weather.isExpired) and (wind.error == null)) {
            val wd = wind.direction
            if (wd.variable) {
                LocaleManager.getString("Variable")
            } else {
                formatWindDirection(wd.value, true, false)
            }
        } else ""
    }

    @JvmStatic
    fun formatWindSpeed(weather: MomentWeather): String {
        val wind = weather.wind
        val ws = wind.speed
        var speed = ws.value
        var s = TEMPERATURE_UNKNOWN
        return if ((weather.have and !weather.isExpired) and (wind.error == null)) {
            // Calm returns the bare word, without a number or unit postfix.
            if (ws.calm) {
                return LocaleManager.getString("Calm")
            }
            // The sign is dropped, so speed and gusts are always shown as magnitudes.
            s = UnitManager.geti().formatValue("wind_speed", abs(speed), false)
            val gustSpeed = wind.gustsSpeed.value
            var shouldShowGusts = true
            if (!java.lang.Float.isNaN(gustSpeed)) {
                speed = abs(speed)
                speed = Math.abs(speed - abs(gustSpeed))
                // Gusts are hidden when their magnitude is within 0.01 of the speed, and also when
                // both format to the same text. Speed 5 with gusts 8 gives "5-8" followed by the
                // unit postfix.
                if (speed <= 0.01) shouldShowGusts = false
                if (shouldShowGusts) {
                    val gustSpeedS = UnitManager.geti().formatValue("wind_speed", abs(gustSpeed), false)
                    if (gustSpeedS != s) {
                        s += "-" + gustSpeedS
                    }
                }
            }
            s += " " + Units.getPostfix(UnitManager.geti().getCurrentSystem().getUnit("wind_speed"))
            s
        } else s
    }

    @JvmStatic
    private fun getIntensityInt(intensity: String?): Int {
        // Any value outside the three known strings, including null, maps to 0.
        return when (intensity) {
            "heavy" -> 3
            "regular" -> 2
            "light" -> 1
            else -> 0
        }
    }

    @JvmStatic
    fun getWeatherAgeSec(weather: MomentWeather): Long {
        val updateTime = weather.updateTime.value
        return when {
            // An update time of 0 means unknown and gives -1.
            updateTime == 0L -> -1
            else -> {
                // Milliseconds are floored to whole seconds, so a 90500 ms difference gives 90. A
                // time in the future clamps to 0.
                val deltaSec = floor((DateUtil.now() - updateTime) / 1000f)
                if (deltaSec >= 0) {
                    deltaSec.toLong()
                } else {
                    0L
                }
            }
        }
    }

    @JvmStatic
    fun isUpdatedJustNow(weather: MomentWeather): Boolean {
        val ageSec = getWeatherAgeSec(weather)
        // The limit is inclusive at 60 seconds. The -1 "unknown" age also passes this test.
        if (ageSec <= 60) {
            return true
        }
        return false
    }

    /**
     * Returns nullable light, regular or heavy string
     */
    @JvmStatic
    fun mapRainRateToIntensity(intensity: Float?): String? {
        // Null input throws NullPointerException. NaN and a rate of zero both give null.
        if (intensity == null) throw NullPointerException()
        if (java.lang.Float.isNaN(intensity)) return null
        var rate = intensity
        // A negative rate is logged and clamped to 0, so it also yields null.
        if (rate < 0) {
            Log2.warn("rate < 0")
            rate = 0f
        }
        if (rate == 0f) {
            return null
        }
        // Upper bounds are inclusive: 1 is light, 3 or 4 is regular, and 4.1 is heavy.
        return if (rate <= 1f) {
            "light"
        } else if (rate <= 4f) "regular" else "heavy"
    }

    @JvmStatic
    fun formatTemperature(
        weather: MomentWeather,
        tem: YoNumber,
        shortenText: Boolean,
        forAccuWeatherOverride: Boolean
    ): String {
        // Non-short-circuit and: every check runs, and any failure (no data, expired, or error)
        // gives the placeholder.
        val value = if ((weather.have and !weather.isExpired) and (tem.error == null)) {
            formatTemperature(tem.value, shortenText, forAccuWeatherOverride)
        } else {
            TEMPERATURE_UNKNOWN
        }
        return value
    }

    @JvmStatic
    fun formatTemperature(temperature: Float, shortenText: Boolean, forAccuWeatherOverride: Boolean): String {
        var postfix = "°"
        // A unit system that shows a plus sign drops the degree mark, unless the override flag is
        // set.
        if (!forAccuWeatherOverride) {
            if (UnitManager.geti().currentSystem.isShowPlusSign) {
                postfix = ""
            }
        }
        // shortenText replaces whichever postfix was chosen with the unit's own postfix, so it
        // wins over the plus-sign rule.
        if (shortenText) {
            postfix = Units.getPostfix(UnitManager.geti().currentSystem.getUnit("temperature"))
        }
        val temperatureS = UnitManager.geti().formatValue("temperature", temperature, false)
        return temperatureS + postfix
    }

    @JvmStatic
    fun formatWindDirection(
        degree: Float,
        shortenText: Boolean,
        useComplexDirections: Boolean
    ): String {
        var s: String
        // NaN degrees give an empty string before any localized strings are loaded.
        if (java.lang.Float.isNaN(degree)) {
            return ""
        }
        val lang = LocaleManager.getLanguageCode(LocaleManager.getLocale())
        val polishNorth = "N"
        var n = LocaleManager.getString("North")
        if (shortenText) {
            // Shortened labels keep only the first character of the localized word; the language
            // checks that follow override it with fixed letters for some languages.
            n = n.substring(0, 1)
            if ("pl" == lang) {
                n = polishNorth
            } else if ("uk" == lang) {
                n = "Пн"
            }
        }
        var south = LocaleManager.getString("South")
        if (shortenText) {
            south = south.substring(0, 1)
            if ("pl" == lang) {
                south = "S"
            } else if ("uk" == lang) {
                south = "Пд"
            }
        }
        var w = LocaleManager.getString("West")
        if (shortenText) {
            w = w.substring(0, 1)
            if ("pl" == lang) {
                w = "W"
            } else if ("hu" == lang) {
                w = "NY"
            }
        }
        var e = LocaleManager.getString("East")
        if (shortenText) {
            if ("pl" == lang) {
                e = "E"
            }
            // For Polish the fixed "E" is cut to its first character again, which leaves it
            // unchanged.
            e = e.substring(0, 1)
        }
        // 16 compass sectors; sector borders lie on odd multiples of half a sector
        val o = 360f / 16f
        var c = o / 2
        // Without complex directions the angle is moved back half a sector so that each
        // eight-point sector is centred on its compass point.
        val d = if (useComplexDirections) degree else degree - c
        when {
            // North covers both ends of the circle because the range wraps past 360.
            d < c || d > 360 - c -> s = n
            // Complex branches are tested before the wider eight-point branch that follows them;
            // when complex directions are off each eight-point sector spans 45° around its point.
            useComplexDirections && degree < 3 * c -> s = n + (if (shortenText) "" else "-") + n + (if (shortenText) "" else "-") + e
            // Example without complex directions: 30° becomes d = 18.75, misses the north test,
            // and d < 56.25 gives "N-E", or "NE" when shortened. With complex directions, 30° <
            // 33.75 is caught by the branch above and gives "N-N-E".
            d < 5 * c -> s = n + (if (shortenText) "" else "-") + e
            useComplexDirections && degree < 7 * c -> s = e + (if (shortenText) "" else "-") + n + (if (shortenText) "" else "-") + e
            d < 9 * c -> s = e
            useComplexDirections && degree < 11 * c -> s = e + (if (shortenText) "" else "-") + south + (if (shortenText) "" else "-") + e
            d < 13 * c -> s = south + (if (shortenText) "" else "-") + e
            useComplexDirections && degree < 15 * c -> s = south + (if (shortenText) "" else "-") + south + (if (shortenText) "" else "-") + e
            d < 17 * c -> s = south
            useComplexDirections && degree < 19 * c -> s = south + (if (shortenText) "" else "-") + south + (if (shortenText) "" else "-") + w
            d < 21 * c -> s = south + (if (shortenText) "" else "-") + w
            useComplexDirections && degree < 23 * c -> s = w + (if (shortenText) "" else "-") + south + (if (shortenText) "" else "-") + w
            d < 25 * c -> s = w
            useComplexDirections && degree < 27 * c -> s = w + (if (shortenText) "" else "-") + n + (if (shortenText) "" else "-") + w
            d < 29 * c -> s = n + (if (shortenText) "" else "-") + w
            useComplexDirections && degree < 31 * c -> s = n + (if (shortenText) "" else "-") + n + (if (shortenText) "" else "-") + w
            // Values up to 371.25° (382.5° without complex directions) land here, so 360° reads
            // North; anything larger falls through to the warning and an empty string.
            d < 33 * c -> s = n
            else -> {
                Log2.warn("WindArrow, text not found for direction")
                s = ""
            }
        }
        return s
    }
}
