/*
 * A row of Lantern parts named "lantern1" through "lanternN" at a shared distance, driven by one
 * wind-derived force. While attached it listens to the wind model. On each change it recomputes
 * the force and tells every Lantern child to reapply it. The night light mask is only stored here.
 */
package yo.lib.gl.town.lantern

import rs.lib.gl.stick.StickMath
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.util.DynamicWindModel
import kotlin.math.abs

class Lanterns(i: Int, f: Float, windModel: DynamicWindModel) : LandscapePart() {
    private var myNightLightMask: DisplayObjectContainer? = null
    /**
     * The wind model is shared; this part only subscribes while attached.
     */
    private val myWindModel: DynamicWindModel
    var lanternWindForce = 0f
        private set
    private val onWindSpeedChange: Listener<Event?> = object : Listener<Event?> {
        override fun onEvent(event: Event?) {
            lanternWindForce = computeLanternWindForce()
            val count = myChildren.size
            for (i in 0 until count) {
                var part = myChildren.get(i) as LandscapePart
                if (part is Lantern) {
                    (part as Lantern?)!!.onWindSpeedChange()
                }
            }
        }
    }

    init {
        myWindModel = windModel
        distance = f
        for (index in 0 until i) {
            // Names are 1-based, so index 0 looks up the content named "lantern1".
            val name = "lantern" + (index + 1)
            val lantern = Lantern(f, name)
            add(lantern)
        }
    }

    private fun computeLanternWindForce(): Float {
        val windSpeed = myWindModel.speed
        var windSpeed1 = windSpeed
        // Wind speed is clamped to ±8 before shaping. For example, -12 becomes -8, and 5 passes
        // unchanged.
        if (abs(windSpeed) > 8) {
            windSpeed1 = (if (windSpeed > 0) 8 else -8).toFloat()
        }
        return StickMath.scaledSignedSquare(windSpeed1, 3f)
    }

    override fun doAttach() {
        // Computing the force on attach gives it a current value before any wind change fires.
        lanternWindForce = computeLanternWindForce()
        myWindModel.onChange.add(onWindSpeedChange)
    }

    override fun doDetach() {
        myWindModel.onChange.remove(onWindSpeedChange)
    }

    fun getLanternAtIndex(i: Int): Lantern {
        // Only Lantern children are added in init, so the cast holds unless other parts are added
        // later.
        return myChildren.get(i) as Lantern
    }

    fun getNightLightMask(): DisplayObjectContainer? {
        return myNightLightMask
    }

    fun setNightLightMask(nightLightMask: DisplayObjectContainer?) {
        myNightLightMask = nightLightMask
    }
}
