/*
 * Chooses, dresses and routes the men who walk the station street. doRandomiseMan builds a man of
 * the requested type, or a surprise man when the type is -1. It gives gentlemen and women weighted
 * hand item or bag choices, then randomises the man. doRandomiseRouteFinish sometimes sends men of
 * factory type 6 to a random bench, and otherwise sends anyone to a random wait area. Both draw on
 * the benches and wait areas of the host street life.
 */
package app.landscape.windmill

import app.core.random.WeightedRandomiser
import rs.lib.util.RandomUtils
import yo.lib.gl.town.bench.BenchLocation
import yo.lib.gl.town.bench.StreetBenchPart
import yo.lib.gl.town.man.ClassicManFactory
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.GentlemanBody
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.Woman
import yo.lib.gl.town.man.WomanBody
import yo.lib.gl.town.street.MenController
import yo.lib.gl.town.street.StreetLocation
import yo.lib.gl.town.waitarea.WaitArea

class StationMenController(streetLife: StationStreetLife) :
    MenController(streetLife) {
    init {
        // Caps this street's men count at 20.
        maxMenCount = 20
    }

    override fun doRandomiseMan(type: Int): Man {
        val kidsCondition = isKidsCondition()
        var man: Man? = null
        var type = type
        // -1 asks for a surprise man; if none is rolled, the type falls back to 1 when the kids
        // condition holds and to 3 otherwise.
        if (type == -1) {
            man = rollSurpriseMan()
            if (man == null) {
                type = if (kidsCondition) 1 else 3
            }
        }

        if (man == null) {
            man = myFactory.createForType(type)
        }
        // The randomisers are set on the body before man.randomise() below. A gentleman carries
        // nothing with weight 0.4 and a diplomat, portfel or violin with 0.2 each. A woman's three
        // bag choices all have weight 0.2, so they are equally likely.
        if (man is Gentleman) {
            val body = man.body
            val gentlemanBody = body as GentlemanBody
            gentlemanBody.handItemRandomiser = WeightedRandomiser(
                Pair(0.4f, 0),
                Pair(0.2f, GentlemanBody.DIPLOMAT),
                Pair(0.2f, GentlemanBody.PORTFEL),
                Pair(0.2f, GentlemanBody.VIOLIN)
            )
        } else if (man is Woman) {
            (man.body as WomanBody).bagRandomiser = WeightedRandomiser(
                Pair(0.2f, 0), Pair(
                    0.2f, WomanBody.HAND_BAG
                ), Pair(0.2f, WomanBody.BIG_BAG)
            )
        }

        man.randomise()
        return man
    }

    override fun doRandomiseRouteFinish(man: Man, location: StreetLocation?, z: Boolean): StreetLocation {
        if (ClassicManFactory.isOfType(man, 6)) {
            val benches: List<StreetBenchPart> = myHost.streetBenches
            // About 60% of type 6 men try a bench. The rest, or a try that hits their current
            // bench or gets no entrance back, fall through to a wait area.
            if (Math.random() < 0.6) {
                val i = RandomUtils.randomIntInRange(0, benches.size - 1)
                val bench = benches.get(i)
                // A bench the man is already sitting on is not picked again
                val sameBench = location is BenchLocation && location.seat.bench === bench
                if (!sameBench) {
                    val randomLocation = bench.randomizeEntranceLocation(man)
                    if (randomLocation != null) return randomLocation
                }
            }
        }

        // Every route not finished on a bench ends at a random wait area's entrance, so waitAreas
        // must not be empty here.
        val areas: List<WaitArea> = myHost.waitAreas
        val i = RandomUtils.randomIntInRange(0, areas.size - 1)
        val waitArea = areas.get(i)
        return waitArea.randomizeEntranceLocation()
    }
}
