/*
 * Exposes the smoke property of one SteamerLocomotive as a bound, writable property reference
 * whose get and set go through the stored receiver.
 */
package yo.lib.gl.town.train

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer
import yo.lib.gl.effects.smoke.TrainSmoke

internal class SteamerLocomotiveDoUpdateLightClosure(locomotive: SteamerLocomotive) : MutablePropertyReference0(locomotive) {
    override fun get(): Any? {
        return (receiver as SteamerLocomotive).smoke
    }

    /**
     * Passing null or a value of another type makes the as cast throw.
     */
    override fun set(value: Any?) {
        (receiver as SteamerLocomotive).smoke = value as TrainSmoke
    }

    override val name: String
        get() = "smoke"

    override fun getOwner(): KDeclarationContainer {
        return SteamerLocomotive::class
    }

    override fun getSignature(): String {
        return "getSmoke()Lyo/lib/gl/effects/smoke/TrainSmoke;"
    }
}
