/*
 * A single lantern whose two lamps are tinted by stage light and swung by the wind force of its
 * parent Lanterns. doAttach finds the leftLamp, rightLamp and body children and builds the lamps.
 * It then hands the egg to the right lamp, applies the wind force and colors the lantern. Stage
 * changes to day or light, and wind changes relayed by the parent, rerun those updates. The parent
 * must be a Lanterns and the content must contain those named children, or the casts fail.
 */
package yo.lib.gl.town.lantern

import rs.lib.mp.color.ColorMath
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.DisplayObjectContainer as Sprite
import yo.lib.gl.effects.eggHunt.Egg
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

class Lantern(myDistance: Float, path: String) : LandscapePart(path) {
    private lateinit var myLeftLamp: LanternLamp
    private lateinit var myRightLamp: LanternLamp
    @JvmField
    var egg: Egg? = null
    private lateinit var myBody: Sprite
    /**
     * These transforms are reused buffers, filled in place on each update.
     */
    private val ct = ColorMath.createIdentity()
    private val airCt = ColorMath.createIdentity()

    init {
        this.myDistance = myDistance
    }

    private fun update() {
        val content = checkNotNull(contentContainer)
        var display = content.getChildByName("body") as DisplayObject
        // Both transforms use the fixed distance 225 rather than myDistance; airCt uses the
        // "light" variant.
        stageModel.findColorTransform(ct, 225f)
        stageModel.findColorTransform(airCt, 225f, "light")
        display.colorTransform = ct
        myLeftLamp.update(ct, airCt)
        myRightLamp.update(ct, airCt)
    }

    private fun updateSticksForce() {
        val host = parent as Lanterns
        // The lamps swing against the parent's wind force, so its sign is flipped.
        val force = -host.lanternWindForce
        myLeftLamp.getStick().setForce(force)
        myRightLamp.getStick().setForce(force)
    }

    override fun doAttach() {
        val content = checkNotNull(contentContainer)
        content.isInteractive = false
        // For example, vectorScale 2 gives dx 60, which places the left lamp at -60 and the right
        // lamp at +60.
        val dx = 30 * vectorScale
        var leftLampContainer = content.getChildByName("leftLamp") as DisplayObjectContainer
        var rightLampContainer = content.getChildByName("rightLamp") as DisplayObjectContainer
        myLeftLamp = LanternLamp(this, leftLampContainer, -dx)
        myRightLamp = LanternLamp(this, rightLampContainer, dx)
        myBody = content.getChildByName("body") as Sprite
        myBody.isInteractive = false
        // The egg is read only here, so it must be set before the lantern attaches.
        myRightLamp.setEgg(egg)
        // The lamps must exist before the force and colors are applied to them.
        updateSticksForce()
        update()
    }

    override fun doDetach() {
        myLeftLamp.dispose()
        myRightLamp.dispose()
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (delta.all || delta.day || delta.light) {
            update()
        }
    }

    val host: Lanterns
        get() = parent as Lanterns

    fun onWindSpeedChange() {
        updateSticksForce()
    }
}
