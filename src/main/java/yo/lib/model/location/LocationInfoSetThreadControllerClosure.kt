/*
 * Property reference bound to one LocationInfo whose get and set go through its myServerInfo
 * field. set casts the value to ServerLocationInfo, so anything else throws ClassCastException.
 * The reported name, owner and fixed signature all describe myServerInfo.
 */
package yo.lib.model.location

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/**
 * Property reference to [LocationInfo.myServerInfo].
 */
internal class LocationInfoSetThreadControllerClosure(info: LocationInfo) : MutablePropertyReference0(info) {

    override fun get(): Any? {
        return (receiver as LocationInfo).myServerInfo
    }

    override fun set(value: Any?) {
        (receiver as LocationInfo).myServerInfo = value as ServerLocationInfo
    }

    override val name: String
        get() = "myServerInfo"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(LocationInfo::class.java)
    }

    override fun getSignature(): String {
        return "getMyServerInfo()Lyo/lib/model/location/ServerLocationInfo;"
    }
}
