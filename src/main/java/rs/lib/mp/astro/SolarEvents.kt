/*
 * Maps solar and lunar event ids to the sine of a threshold altitude angle, building the table
 * lazily on the first getAngle call and caching it in the angles field.
 */
package rs.lib.mp.astro

import kotlin.math.sin

object SolarEvents {
    private var initialized = false

    // sines of the altitude angles, keyed by event id
    private val angles: MutableMap<String, Double> = HashMap()

    private fun initAngles() {
        val angles = HashMap<String, Double>()
        // The values here are in degrees (-50.0 / 60 is about -0.833 degrees) and become sines in
        // the loop below.
        angles["sunRiseSet"] = -50.0 / 60
        angles["moonRiseSet"] = 8.0 / 60
        angles["civilianTwilight"] = -6.0
        angles["nauticalTwilight"] = -12.0
        angles["humanDark"] = 2.0
        angles["astronomicalTwilight"] = -18.0

        for (key in angles.keys) {
            // The local map shadows the field, so this.angles is the cached table.
            this.angles[key] = sin(AngleUtils.instance.toRadians(angles[key]!!))
        }
    }

    @JvmStatic
    fun getAngle(eventId:String): Double {
        if (!initialized) {
            initAngles()
            initialized = true
        }
        // An id that is not in the table throws instead of returning a default.
        return angles[eventId] ?: throw RuntimeException("value is null, eventId=$eventId")
    }
}
