/*
 * Hand-built mutable property reference to LocationManager's myGeoLocationMonitor, bound to one
 * manager instance. get and set cast the stored receiver back to LocationManager and access the
 * property directly, while name, owner and signature describe the property for Kotlin reflection.
 */
package yo.lib.model.location

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

import yo.lib.model.location.geo.IGeoLocationMonitor

internal class LocationManagerSetGeoLocationMonitorClosure(manager: LocationManager) : MutablePropertyReference0(
    manager
) {
    override fun get(): Any? {
        return (receiver as LocationManager).myGeoLocationMonitor
    }

    override val name: String
        get() = "myGeoLocationMonitor"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(LocationManager::class.java)
    }

    override fun getSignature(): String {
        return "getMyGeoLocationMonitor()Lyo/lib/model/location/geo/IGeoLocationMonitor;"
    }

    /**
     * The value must be an IGeoLocationMonitor, because a null or other value makes the cast
     * throw.
     */
    override fun set(value: Any?) {
        (receiver as LocationManager).myGeoLocationMonitor =
            value as IGeoLocationMonitor
    }
}
