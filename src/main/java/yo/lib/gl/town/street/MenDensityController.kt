/*
 * Gives the street's people density as a function of the local hour. If debugDensity is set, that
 * override is returned instead, and a NaN value means no override.
 */
package yo.lib.gl.town.street

import app.core.FloatInterpolator
import app.core.KeyFrame
import yo.lib.gl.stage.model.YoStageModel

class MenDensityController(public val stageModel: YoStageModel) {
    var debugDensity:Float = Float.Companion.NaN
    fun findCurrentDensity(): Float {
        // NaN is the "unset" marker, so assigning any real number, even 0, forces that density.
        if (!debugDensity.isNaN()) return debugDensity
        val moment = stageModel.moment
        val h = moment.getLocalRealHour()
        return ourDensityInterpolator.get(h) as Float
    }

    companion object {
        // Street density by local hour of the day
        private val ourDensityInterpolator = FloatInterpolator(arrayOf(KeyFrame(0f, 0.5f / 6), KeyFrame(7f, 2.0f / 6), KeyFrame(8f, 6f / 6), KeyFrame(9f, 6f / 6), KeyFrame(10f, 3.5f / 6), KeyFrame(17f, 3.5f / 6), KeyFrame(18f, 6f / 6), KeyFrame(19f, 6f / 6), KeyFrame(21f, 4.5f / 6), KeyFrame(22f, 2.5f / 6), KeyFrame(23f, 1.0f / 6)))
    }
}
