/*
 * Exposes the manifest property of one LandscapeInfo as a bound, mutable Kotlin property
 * reference: get and set go straight to that instance's manifest, while name, owner and signature
 * describe the getter for reflection. Reading it before the manifest is set throws, because
 * manifest is lateinit.
 */
package yo.lib.gl.stage.landscape

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class LandscapeInfoHasManifestClosure(landscapeInfo: LandscapeInfo) : MutablePropertyReference0(landscapeInfo) {

    override fun get(): Any? {
        return (receiver as LandscapeInfo).manifest
    }

    override fun set(value: Any?) {
        (receiver as LandscapeInfo).manifest = value as LandscapeManifest
    }

    override val name: String
        get() = "manifest"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(LandscapeInfo::class.java)
    }

    override fun getSignature(): String {
        return "getManifest()Lyo/lib/gl/stage/landscape/LandscapeManifest;"
    }
}
