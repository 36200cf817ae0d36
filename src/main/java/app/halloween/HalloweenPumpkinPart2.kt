/*
 * Shows two pumpkins in the scene while the stage model's day reports notable date 1, and removes
 * them when it stops doing so. `updateContent` compares that check with `active` and only adds or
 * removes pumpkins when the value changes. Attaching, and stage-model changes that touch the day
 * or everything, both call it; detaching removes any pumpkins shown. Each pumpkin gets a fixed
 * screen x scaled by `vectorScale`, a depth from the projector's `predictRestPosition`, a random
 * tilt and a fixed scale.
 */
package app.halloween

import kotlin.math.PI
import rs.lib.util.RandomUtils
import yo.lib.gl.effects.halloween.Pumpkin
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

class HalloweenPumpkinPart2 : LandscapePart() {
    private var active = false
    private val pumpkins = ArrayList<Pumpkin>()

    private fun addPumpkin(pumpkin: Pumpkin) {
        contentContainer.addChild(pumpkin)
        pumpkins.add(pumpkin)
    }

    private fun addContent() {
        val view = view
        val landscape = view.landscape as AmericanaLandscape
        // `checkNotNull` throws `IllegalStateException` before any pumpkin is created if the
        // projector is missing.
        val projector = checkNotNull(landscape.landscapePart.projector)

        val pumpkin = createPumpkin()
        pumpkin.screenX = 441*vectorScale
        // Picks an angle between -10 and 10 degrees and converts it to radians, so 10 degrees
        // becomes about 0.1745.
        pumpkin.rotation = (RandomUtils.INSTANCE.randomFloatBetween(-10f, 10f)* PI /180f).toFloat()
        pumpkin.worldZ = projector.predictRestPosition(1132*vectorScale)
        pumpkin.scale = 0.6f
        addPumpkin(pumpkin)

        val pumpkin2 = createPumpkin()
        pumpkin2.screenX = 856*vectorScale
        pumpkin2.rotation = (RandomUtils.INSTANCE.randomFloatBetween(-10f, 10f)* PI /180f).toFloat()
        pumpkin2.worldZ = projector.predictRestPosition(1125*vectorScale)
        pumpkin2.scale = 0.5f;
        addPumpkin(pumpkin2)
    }

    private fun removeContent() {
        var n = pumpkins.size
        // `0..n - 1` is empty when `n` is 0, so an empty list disposes nothing.
        for (i in 0..n - 1) {
            pumpkins[i].dispose()
        }
        pumpkins.clear()
    }

    private fun updateContent() {
        val sm = myLandscape.stageModel
        val v = sm.day.isNotableDate(1)
        // Returning early when nothing changed keeps repeated calls from adding a second set of
        // pumpkins.
        if (active == v) return
        active = v
        if (active) {
            addContent()
        } else {
            removeContent()
        }
    }

    override fun doAttach() {
        updateContent()
    }

    override fun doDetach() {
        // Clearing `active` lets the next attach add the pumpkins again if the date still matches.
        if (active) {
            active = false
            removeContent()
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        if (!delta.all && !delta.day) return
        updateContent()
    }

    private fun createPumpkin(): Pumpkin {
        val view = view
        val landscape = view.landscape as AmericanaLandscape
        val projector = landscape.landscapePart.projector
        val pumpkin = Pumpkin(view)
        pumpkin.isZOrderUpdateEnabled = true
        pumpkin.projector = projector
        return pumpkin
    }
}
