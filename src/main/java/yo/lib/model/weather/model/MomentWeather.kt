/*
 * Holds the weather for one moment as a set of part objects, where feels-like temperature, dew
 * point and visibility are built in init from the same temperature, humidity, wind and sky
 * instances they read. Any change goes through invalidate(), and apply() later revalidates the
 * derived parts and dispatches onChange, so callers change fields first and call apply() once.
 * readJson() and writeJson() move the parts to and from JSON. setContent() copies values into the
 * existing parts, while clone() shares the part objects themselves.
 */
package yo.lib.model.weather.model

import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.core.Log2
import rs.lib.core.RsError
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtils
import rs.lib.mp.text.TextUtil
import yo.lib.model.weather.model.part.DewPoint
import yo.lib.model.weather.model.part.FeelsLikeTemperature
import yo.lib.model.weather.model.part.Pressure
import yo.lib.model.weather.model.part.SmartVisibility
import yo.lib.model.weather.model.part.Water
import yo.lib.model.weather.model.part.WeatherLink
import yo.lib.model.weather.model.part.WeatherSky
import yo.lib.model.weather.model.part.Wind
import yo.lib.model.yodata.YoDate
import yo.lib.model.yodata.YoInt
import yo.lib.model.yodata.YoNumber
import yo.lib.model.yodata.YoValue

/**
 * Current weather or one particular hourly weather.
 * "Can be" valid or can be invalid. Invalid - means modified and has to be validated (see apply()).
 */
class MomentWeather : Cloneable {
    /**
     * Weather provider ID.
     */
    @JvmField
    var providerId: String? = null
    /**
     * Weather station ID
     */
    var stationId: String? = null

    @JvmField
    var temperature: YoNumber
    @JvmField
    var feelsLikeTemperature: FeelsLikeTemperature
    @JvmField
    var sky: WeatherSky
    @JvmField
    var wind: Wind
    @JvmField
    var water: Water
    @JvmField
    var humidity: YoNumber
    @JvmField
    var pressure: Pressure
    var dewPoint: DewPoint
    @JvmField
    var ultraVioletIndex: YoInt
    @JvmField
    var visibility: SmartVisibility
    @JvmField
    var updateTime: YoDate
    @JvmField
    var originalWeather: MomentWeatherOriginal
    /**
     * Source string
     */
    var source: String? = null
        set(value) {
            // Changing the source marks the model invalid, so the next apply() revalidates and
            // dispatches onChange.
            field = value
            invalidate()
        }

    /**
     * Dispatched only from apply(), with a null payload, and only when the model was invalid.
     */
    @JvmField
    var onChange: Signal<Any?> = Signal()
    private var error: RsError? = null

    /**
     * Location to web page
     */
    @JvmField
    var link: WeatherLink? = null
    /**
     * Set by readJson() and setContent() and reset by clear(); when false, toString() begins with
     * "no weather".
     */
    @JvmField
    var have = false
    /**
     * Starts true, so apply() on a fresh instance does nothing until something calls invalidate().
     */
    private var myIsValid = true

    var isExpired = false
        set(value) {
            field = value
            // Like source, a change in the expiry flag has to reach listeners through the next
            // apply().
            invalidate()
        }

    /**
     * Provider limits weather when not supported
     */
    private var isLimited = false

    /**
     * True when the original weather part holds a source.
     */
    val isSubstituted: Boolean
        get() = originalWeather.source != null

    /**
     * The order matters because the derived parts below take references to the parts created here,
     * so these must exist first.
     */
    init {
        temperature = YoNumber()
        sky = WeatherSky()
        wind = Wind()
        water = Water()
        humidity = YoNumber()
        pressure = Pressure()
        visibility = SmartVisibility()

        /**
         * Visibility depends on sky.
         */
        visibility.setSky(sky)
        // FeelsLikeTemperature and DewPoint keep these instances, so later changes to temperature,
        // humidity or wind show up in them after validate().
        feelsLikeTemperature = FeelsLikeTemperature(temperature, humidity, wind)
        dewPoint = DewPoint(temperature, humidity)
        ultraVioletIndex = YoInt()
        updateTime = YoDate()
        originalWeather = MomentWeatherOriginal()
    }

    /**
     * Mark model as invalid.
     */
    fun invalidate() {
        myIsValid = false
    }

    /**
     * Validates aggregate values.
     */
    private fun validate() {
        // The flag is set before the parts validate, so the model counts as valid even if a part
        // validate() call fails partway.
        myIsValid = true
        feelsLikeTemperature.validate()
        visibility.validate()
        dewPoint.validate()
    }

    /**
     * Applies, if invalid. Call after making changes in sub-fields.
     * onChange is dispatched after the changes are applied.
     */
    fun apply() {
        // Repeated calls after a single change dispatch only once, because the first call sets the
        // model valid again.
        if (myIsValid) return
        validate()
        onChange.dispatch(null)
    }

    /**
     * Clears model, invalidates it.
     * NOTE: change signal does not dispatch.
     */
    fun clear() {
        // Callers must call apply() afterwards to validate the derived parts and notify listeners.
        invalidate()
        temperature.clear()
        feelsLikeTemperature.clear()
        sky.clear()
        wind.clear()
        water.clear()
        humidity.clear()
        pressure.clear()
        // Only the raw visibility is cleared here; the derived value is rebuilt when validate()
        // runs.
        visibility.raw.clear()
        ultraVioletIndex.clear()
        source = null
        updateTime.clear()
        have = false
        originalWeather.clear()
    }

    /**
     * Shallow copy;
     * IMPORTANT: Error set to input reference.
     */
    public override fun clone(): Any {
        // The parts that the constructor creates are replaced by the original's instances, so the
        // clone and the original share and mutate the same part objects. Only originalWeather is a
        // separate copy.
        val clone = MomentWeather()
        clone.temperature = temperature
        clone.feelsLikeTemperature = feelsLikeTemperature
        clone.sky = sky
        clone.wind = wind
        clone.water = water
        clone.humidity = humidity
        clone.pressure = pressure
        clone.dewPoint = dewPoint
        clone.visibility = visibility
        clone.ultraVioletIndex = ultraVioletIndex
        clone.source = source
        clone.updateTime = updateTime
        clone.error = error
        clone.providerId = providerId
        clone.stationId = stationId
        clone.link = link
        clone.have = have
        clone.isExpired = isExpired
        clone.isLimited = isLimited
        // Copied last because the source and isExpired setters above invalidate the clone; this
        // restores the original's validity.
        clone.myIsValid = myIsValid
        clone.originalWeather = originalWeather.clone() as MomentWeatherOriginal
        return clone
    }

    /**
     * Updates model using our json format.
     */
    fun readJson(o: JsonObject?) {
        // Invalidating first means both the null path and the normal path leave the model for
        // apply() to validate.
        invalidate()
        if (o == null) {
            clear()
            return
        }
        temperature!!.reflectJson(JsonUtils.getObject(o, "temperature"))
        // Only the custom feels-like value is read; the computed value comes from validate().
        feelsLikeTemperature!!.getCustomValue()
            .reflectJson(JsonUtils.getObject(o, "feelsLike"))
        sky!!.reflectJson(JsonUtils.getObject(o, "sky"))
        wind!!.reflectJson(JsonUtils.getObject(o, "wind"))
        water!!.reflectJson(JsonUtils.getObject(o, "water"))
        humidity!!.reflectJson(JsonUtils.getObject(o, "humidity"))
        pressure!!.reflectJson(
            JsonUtils.getObject(
                o,
                "pressure"
            )
        )
        // Only the raw visibility is stored in JSON; the sky-dependent value is recomputed when
        // validate() runs.
        visibility!!.raw!!.reflectJson(JsonUtils.getObject(o, "visibility"))
        ultraVioletIndex!!.reflectJson(JsonUtils.getObject(o, "ultraVioletIndex"))
        updateTime!!.reflectJson(JsonUtils.getObject(o, "updateTime"))
        // The provider and station ids are each read from the "id" field of a nested object.
        var json = JsonUtils.getObject(o, "provider")
        providerId = JsonUtils.getString(json, "id")
        json = JsonUtils.getObject(o, "station")
        stationId = JsonUtils.getString(json, "id")
        have = JsonUtils.hasValues(o)
        val hasError = o["error"] != null
        error = null
        if (hasError) {
            // When an error is present, have counts only if another key exists too, e.g.
            // {"error":{...}} has size 1, so have becomes false.
            have = o.size > 1
            var json = JsonUtils.getObject(o, "error")
            val id: String =
                JsonUtils.getString(json, "id") ?: throw NullPointerException("id is null")
            val message: String? = JsonUtils.getString(json, "message")
            error = RsError(id, message)
        }
    }

    /**
     * Sets content
     *
     * @param other to copy data from
     */
    fun setContent(other: MomentWeather) {
        // Unlike clone(), this copies values into this model's own parts, so listeners and derived
        // parts stay wired to the same instances.
        invalidate()
        temperature!!.setNumber(other.temperature)
        feelsLikeTemperature!!.setContent(other.feelsLikeTemperature)
        sky!!.setContent(other.sky!!)
        wind!!.setContent(other.wind!!)
        water!!.setContent(other.water!!)
        humidity!!.setNumber(other.humidity)
        pressure!!.setContent(other.pressure!!)
        visibility!!.clear()
        visibility!!.raw!!.set(other.visibility!!.raw)
        // Visibility is validated at once here, while the other derived parts wait for apply().
        visibility!!.validate()
        ultraVioletIndex!!.setNumber(other.ultraVioletIndex!!)
        source = other.source
        stationId = other.stationId
        updateTime!!.setDate(other.updateTime!!)
        have = other.have
        val otherError = other.error
        // The error is copied into a new RsError, unlike clone(), which shares the reference.
        error = if (otherError != null) RsError(otherError) else null
    }

    /**
     * Writes weather to JSON-compatible format.
     *
     * @param map collects json content
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        // The link is written only when present.
        if (link != null) {
            map.put("link", link!!.toJsonObject())
        }
        JsonUtils.put(map, "sky", sky!!.toJsonObject())
        JsonUtils.put(map, "temperature", temperature!!.toJsonObject())
        JsonUtils.put(map, "wind", wind!!.toJsonObject())
        JsonUtils.put(map, "water", water!!.toJsonObject())
        JsonUtils.put(map, "humidity", humidity!!.toJsonObject())
        JsonUtils.put(map, "pressure", pressure!!.toJsonObject())
        JsonUtils.put(
            map,
            "visibility",
            visibility!!.raw!!.toJsonObject()
        )
        JsonUtils.put(
            map,
            "ultraVioletIndex",
            ultraVioletIndex!!.toJsonObject()
        )
        JsonUtils.put(map, "updateTime", updateTime!!.toJsonObject())
        // The provider and station ids are written through YoValue under the "id" name, which
        // readJson() reads back from the "provider" and "station" objects.
        JsonUtils.put(
            map,
            "provider",
            YoValue(providerId, "id").toJsonObject()
        )
        JsonUtils.put(
            map,
            "station",
            YoValue(stationId, "id").toJsonObject()
        )
    }

    /**
     * Sets current error
     */
    fun setError(e: RsError) {
        // Stores a copy of the given error, and invalidates so the next apply() notifies
        // listeners.
        error = RsError(e)
        invalidate()
    }

    fun getError(): RsError? {
        return error
    }

    override fun toString(): String {
        val b = StringBuilder()
        if (!have) {
            b.append("no weather")
            b.append("\n")
        }
        if (temperature!!.isProvided) {
            if (temperature!!.value.isNaN()) {
                Log2.log("nan")
            }
            // roundToInt rounds halves up, e.g. 21.5 gives 22 and -2.5 gives -2.
            b.append("temperature: " + temperature!!.value.roundToInt())
            b.append("\n")
        }
        if (feelsLikeTemperature!!.isProvided) {
            b.append("feels like: " + feelsLikeTemperature!!.value.roundToInt())
            b.append("\n")
        }
        if (sky!!.isProvided) {
            // Multi-line parts are printed under a heading line with their own text indented.
            b.append("sky:\n" + TextUtil.indent("" + sky.toString()))
            b.append("\n")
        }
        if (wind!!.isProvided) {
            b.append("wind:\n" + TextUtil.indent("" + wind.toString()))
            b.append("\n")
        }
        if (water!!.isProvided) {
            b.append("water: $water")
            b.append("\n")
        }
        if (humidity!!.isProvided) {
            b.append("humidity: $humidity")
            b.append("\n")
        }
        if (pressure!!.isProvided) {
            b.append("pressure: $pressure")
            b.append("\n")
        }
        if (dewPoint!!.isProvided) {
            b.append("dew point: $dewPoint")
            b.append("\n")
        }
        if (visibility!!.raw!!.isProvided) {
            b.append("visibility: " + visibility!!.raw)
            b.append("\n")
        }
        if (ultraVioletIndex!!.isProvided) {
            b.append("uv:$ultraVioletIndex")
            b.append("\n")
        }
        if (error != null) {
            b.append("error: $error")
            b.append("\n")
        }
        if (source != null) {
            b.append("source: $source")
            b.append("\n")
        }
        if (updateTime!!.isProvided) {
            b.append("update time:$updateTime")
            b.append("\n")
        }
        // A blank line ends each dump, so several weathers printed one after another stay apart.
        b.append("\n")
        return b.toString()
    }

    fun dispose() {}
}
