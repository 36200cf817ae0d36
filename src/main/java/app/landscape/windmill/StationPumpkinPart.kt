/*
 * Shows three pumpkins on the station street while the stage model's day reports notable date 1,
 * and removes them otherwise. `updateContent` acts only when that check differs from `active`,
 * adding pumpkins through `addContent` or disposing them through `removeContent`. It runs on
 * attach and on stage-model changes that touch the day or everything; detach removes any pumpkins
 * shown. All three pumpkins use the street life's projector and share one depth, with fixed screen
 * positions and scales and a random tilt.
 */
package app.landscape.windmill

import kotlin.math.PI
import rs.lib.util.RandomUtils
import yo.lib.gl.effects.halloween.Pumpkin
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.model.YoStageModelDelta

class StationPumpkinPart : LandscapePart() {
    private var active = false
    private val pumpkins = ArrayList<Pumpkin>()

    private fun addPumpkin(pumpkin: Pumpkin) {
        contentContainer.addChild(pumpkin)
        pumpkins.add(pumpkin)
    }

    private fun addContent() {
        val view = view
        val landscape = view.landscape as StationLandscape
        // This throws `IllegalStateException` before any pumpkin is created if the street life has
        // no projector, because `createPumpkin` reads the projector without checking.
        checkNotNull(landscape.streetLife.projector)

        // All three pumpkins share this depth of 790 * `vectorScale`, and only their screen x, y
        // and scale differ.
        val z = 790f*vectorScale
        val pumpkin = createPumpkin()
        pumpkin.worldZ = z
        pumpkin.screenX = 283.45f*vectorScale
        pumpkin.screenY = 1161.35f*vectorScale
        // Gives a random tilt between -10 and 10 degrees, converted to radians; for example, -5
        // degrees becomes about -0.0873.
        pumpkin.rotation = (RandomUtils.INSTANCE.randomFloatBetween(-10f, 10f)* PI /180f).toFloat()
        pumpkin.scale = 0.6f;
        addPumpkin(pumpkin)

        val pumpkin1 = createPumpkin()
        pumpkin1.worldZ = z
        pumpkin1.screenX = 712.6f*vectorScale
        pumpkin1.screenY = 1161.35f*vectorScale
        pumpkin1.rotation = (RandomUtils.INSTANCE.randomFloatBetween(-10f, 10f)* PI /180f).toFloat()
        pumpkin1.scale = 0.6f;
        addPumpkin(pumpkin1)

        val pumpkin2 = createPumpkin()
        pumpkin2.worldZ = z
        pumpkin2.screenX = 849.25f*vectorScale
        pumpkin2.screenY = 1135.4f*vectorScale
        pumpkin2.rotation = (RandomUtils.INSTANCE.randomFloatBetween(-10f, 10f)* PI /180f).toFloat()
        pumpkin2.scale = 0.4f;
        addPumpkin(pumpkin2)
    }

    private fun removeContent() {
        var n = pumpkins.size
        // For an empty list the range `0..-1` is empty, so no dispose call is made.
        for (i in 0..n - 1) {
            pumpkins[i].dispose()
        }
        pumpkins.clear()
    }

    private fun updateContent() {
        val sm = myLandscape.stageModel
        val v = sm.day.isNotableDate(1)
        // The early return stops repeated day updates from stacking duplicate pumpkins.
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
        if (active) {
            // Resetting `active` lets a later attach add the pumpkins again.
            active = false
            removeContent()
        }
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        // Only a day change or a full update can change the notable-date result, so all other
        // deltas are ignored.
        if (!delta.all && !delta.day) return
        updateContent()
    }

    private fun createPumpkin(): Pumpkin {
        val view = view
        val landscape = view.landscape as StationLandscape
        val projector = landscape.streetLife.projector
        val pumpkin = Pumpkin(view)
        pumpkin.isZOrderUpdateEnabled = true;
        pumpkin.projector = projector
        return pumpkin
    }
}
