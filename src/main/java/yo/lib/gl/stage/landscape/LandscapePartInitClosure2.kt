/*
 * Exposes the landscape property of one LandscapePart as a bound, read-only Kotlin property
 * reference. Get reads it from the receiver, while name, owner and signature report it as
 * myLandscape for reflection.
 */
package yo.lib.gl.stage.landscape

import kotlin.jvm.internal.PropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class LandscapePartInitClosure2(landscapePart: LandscapePart) : PropertyReference0(landscapePart) {

    override fun get(): Any? {
        return (receiver as LandscapePart).landscape
    }

    override val name: String
        get() = "myLandscape"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(LandscapePart::class.java)
    }

    override fun getSignature(): String {
        return "getMyLandscape()Lyo/lib/gl/stage/landscape/Landscape;"
    }
}
