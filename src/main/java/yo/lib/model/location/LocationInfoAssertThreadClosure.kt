/*
 * Reflective mutable property reference bound to one LocationInfo that reads and writes its
 * myThreadController. set casts the value to Controller, so other types throw ClassCastException.
 * name, owner and getSignature describe the property to Kotlin reflection with fixed values.
 */
package yo.lib.model.location

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import rs.lib.mp.dispatch.Controller

/**
 * Property reference to [LocationInfo.myThreadController].
 */
internal class LocationInfoAssertThreadClosure(info: LocationInfo) : MutablePropertyReference0(info) {

    override fun get(): Any? {
        return (receiver as LocationInfo).myThreadController
    }

    override fun set(value: Any?) {
        (receiver as LocationInfo).myThreadController = value as Controller
    }

    override val name: String
        get() = "myThreadController"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(LocationInfo::class.java)
    }

    override fun getSignature(): String {
        return "getMyThreadController()Lrs/lib/mp/thread/IThreadController;"
    }
}
