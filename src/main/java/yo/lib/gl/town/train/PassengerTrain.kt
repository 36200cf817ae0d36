/*
 * A passenger train whose carriage colour and doorway choice are fixed per instance. randomise
 * picks the colour once and then derives a passenger density from the local hour with a random
 * adjustment. Each construction logs and advances a shared counter.
 */
package yo.lib.gl.town.train

import app.core.random.WeightedRandomiser as ItemRandomiser
import rs.lib.core.Log2
import yo.lib.gl.stage.landscape.LandscapeView
import kotlin.math.min

class PassengerTrain(landscapeView: LandscapeView): Train(landscapeView, "passenger") {
    var passengerDensity:Float = 0f
        private set
    /**
     * The weighted picks are 0.1, 0.3 and 0.6 for the three colours.
     */
    private val carriageColorRandomiser = ItemRandomiser(arrayOf(Pair(0.1f, 0x7C3131), Pair(0.3f, 0x385675), Pair(0.6f, 0x517840)))
    var carriageColor:Int = -1
    val haveDoorways = Math.random() < 0.5

    fun randomise() {
        // -1 means "not yet picked", so a colour assigned earlier survives later randomise calls.
        if (carriageColor == -1) carriageColor =  carriageColorRandomiser.pick()
        val moment = stageModel.moment
        val localRealHour = moment.getLocalRealHour()
        passengerDensity = PassengerFactory.densityInterpolator.get(localRealHour) as Float
        // Low densities may be doubled (20%) and then possibly forced to 1 (10%). High ones may be
        // halved (20%) and then possibly forced to 0.1 (10%). For example, 0.4 doubled gives 0.8.
        if (passengerDensity < 0.5) {
            if (Math.random() < 0.2) passengerDensity *= 2f
            if (Math.random() < 0.1) passengerDensity = 1f
        }
        else {
            if (Math.random() < 0.2) passengerDensity /= 2f
            if (Math.random() < 0.1) passengerDensity = 0.1f
        }
        // Caps the result at 1, since doubling a value near 0.5 could exceed it.
        passengerDensity = min(1f, passengerDensity)
    }

    companion object {
        var testColorIndex = 0
        private val TEST_COLORS = intArrayOf(0x7C3131, 0x385675, 0x517840)
    }

    init {
        // Logs the counter modulo the colour count, then increments it, once per train created.
        Log2.log("testColorIndex=" + (testColorIndex % TEST_COLORS.size))
        testColorIndex++
    }
}
