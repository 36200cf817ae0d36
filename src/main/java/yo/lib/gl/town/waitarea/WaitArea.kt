/*
 * Tracks the men waiting in a band of a street, from x1 to x2 and from z1 to z2, together with
 * locations reserved for men on their way. Men and reservations are each kept sorted by x at
 * insertion, and findVacantX merges the two lists to place new arrivals in the widest free gap. A
 * disposal listener on each added man removes him automatically. Locations from the randomize
 * methods count as occupied only once passed to reserveLocation, until releaseLocation.
 */
package yo.lib.gl.town.waitarea

import java.util.ArrayList

import rs.lib.gl.actor.ActorEvent
import rs.lib.mp.event.Listener
import rs.lib.util.RandomUtils

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLife

class WaitArea(val streetLife: StreetLife, val street: Street, val x1: Float = 0f, val z1: Float = 0f, val x2: Float = 0f, val z2: Float = 0f) {
    @JvmField
    var maxSaturation: Float = 4.5f
    private val men = ArrayList<Man>()
    private val reservedLocations = ArrayList<WaitAreaLocation>()

    init {
        // showMarks is read only here, so it must be set before the area is built.
        if (showMarks) {
            val z = streetLife.projector.projectY(0f, z1)
            val mark = MarkPart("mark" + x1)
            mark.vectorX = x1 / streetLife.vectorScale
            mark.vectorY = z / streetLife.vectorScale
            mark.vectorWidth = (x2 - x1) / streetLife.vectorScale
            streetLife.add(mark)
        }
    }

    private fun addXSorted(man: Man) {
        // The insertion index falls after the last man with a strictly smaller x, so with x values
        // [1,3,5] a man at 4 goes to index 2.
        var index = 0
        for ((i, forMan) in men.withIndex()) {
            if (forMan.x < man.x) {
                index = i + 1
            }
        }
        men.add(index, man)
    }

    private fun detachMan(man: Man) {
        man.onDisposed.removeListener(onManDisposed)
    }

    /**
     * It walks both sorted lists at once and takes the widest gap between consecutive occupied x
     * values, bounded by x1 and x2. With x1=0, x2=100, a man at 20 and a reservation at 70, the
     * gaps are 20, 50 and 30, so bestX is 20 and bestWidth is 50.
     */
    private fun findVacantX(): Float {
        var prevX = x1
        val iter = men.iterator()
        val reservedIter = reservedLocations.iterator()
        var currentMan: Man? = null
        var currentReserved: WaitAreaLocation? = null
        var bestX = x1
        var bestWidth = 0f
        // check throws once a thousand iterations run, which caps the men and reservations
        // combined below that count.
        var maxLoops = 1000 // guards against an endless loop
        while (currentMan != null || currentReserved != null || iter.hasNext() || reservedIter.hasNext()) {
            maxLoops--
            check(maxLoops != 0)
            if (currentMan == null && iter.hasNext()) {
                currentMan = iter.next()
            }
            if (currentReserved == null && reservedIter.hasNext()) {
                currentReserved = reservedIter.next()
            }
            val nextX: Float
            if (currentMan != null) {
                if (currentReserved != null) {
                    if (currentMan.x < currentReserved.x) {
                        nextX = currentMan.x
                        currentMan = null
                    } else {
                        nextX = currentReserved.x
                        currentReserved = null
                    }
                } else {
                    nextX = currentMan.x
                    currentMan = null
                }
            } else {
                // The loop condition guarantees a pending reservation when no man is pending.
                checkNotNull(currentReserved)
                nextX = currentReserved.x
                currentReserved = null
            }
            val width = nextX - prevX
            if (width > bestWidth) {
                bestX = prevX
                bestWidth = width
            }
            prevX = nextX
        }
        val width = x2 - prevX
        if (width > bestWidth) {
            bestX = prevX
            bestWidth = width
        }
        val cloudWidth = 13.65f * streetLife.projector.getScale(z1)
        // The result keeps cloudWidth clear of each gap edge, and a gap narrower than twice
        // cloudWidth yields exactly bestX+cloudWidth.
        return (bestX + cloudWidth + Math.random() * Math.max(0f, bestWidth - 2 * cloudWidth)).toFloat()
    }

    fun add(man: Man) {
        addXSorted(man)
        man.onDisposed.add(onManDisposed)
    }

    /**
     * The men are detached but not disposed.
     */
    fun dispose() {
        for (man in men) {
            detachMan(man)
        }
        men.clear()
        reservedLocations.clear()
    }

    fun disposeAllMen() {
        // Detaching before dispose stops onManDisposed from calling remove on the list being
        // iterated. Reservations are kept.
        for (man in men) {
            detachMan(man)
            man.dispose()
        }
        men.clear()
    }

    fun randomizeEntranceLocation(): WaitAreaLocation {
        val result = WaitAreaLocation(this)
        result.x = findVacantX()
        result.z = RandomUtils.INSTANCE.randomFloatBetween(z1, z2)
        return result
    }

    fun randomizeSpawnLocation(): WaitAreaLocation {
        val result = WaitAreaLocation(this)
        result.x = findVacantX()
        result.z = RandomUtils.INSTANCE.randomFloatBetween(z1, z2)
        return result
    }

    fun releaseLocation(location: WaitAreaLocation) {
        reservedLocations.remove(location)
    }

    fun remove(man: Man) {
        detachMan(man)
        men.remove(man)
    }

    fun reserveLocation(newLocation: WaitAreaLocation) {
        // This uses the same ordering rule as addXSorted, which findVacantX's merge relies on.
        var index = 0
        for ((i, reservedLocation) in reservedLocations.withIndex()) {
            if (reservedLocation.x < newLocation.x) {
                index = i + 1
            }
        }
        reservedLocations.add(index, newLocation)
    }

    private val onManDisposed = object: Listener<ActorEvent> {
        override fun onEvent(event: ActorEvent?) {
            remove(checkNotNull(event).actor as Man)
        }
    }

    companion object {
        /**
         * Debug: shows a mark over each wait area.
         */
        @JvmField
        var showMarks = false
    }
}
