/*
 * A mutable property reference bound to one WeatherUpdater that reads and writes its myRequest,
 * casting the receiver each time; set fails on a value that is not a non-null WeatherRequest.
 */
package yo.lib.model.weather

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/**
 * Reference to the updater's myRequest property.
 */
internal class WeatherUpdaterSetRequestClosure1x1(updater: WeatherUpdater) : MutablePropertyReference0(updater) {
    override fun get(): Any? = (receiver as WeatherUpdater).myRequest

    override fun set(value: Any?) {
        (receiver as WeatherUpdater).myRequest = value as WeatherRequest
    }

    override val name: String
        get() = "myRequest"

    override fun getOwner(): KDeclarationContainer = WeatherUpdater::class

    override fun getSignature(): String = "getMyRequest()Lyo/lib/model/weather/WeatherRequest;"
}
