/*
 * Animates a windmill on the landscape stage. Its wheel turns by an amount computed from the 2D
 * wind speed on every ticker tick. It is also tinted to match the current light at the part's
 * distance. doAttach subscribes to the ticker and looks up the display children. doDetach
 * unsubscribes, and stage model changes call either a full update or only the light update.
 * rotationSpeed is shared between update and the tick listener: update writes it and every tick
 * reads it.
 */
package app.landscape.windmill

import rs.lib.gl.display.DisplayUtil as RenderHelper
import rs.lib.mp.color.ColorMath
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.parts.StaticObjectPart
import yo.lib.gl.stage.model.YoStageModelDelta
import kotlin.math.PI

class WindmillPart(path: String, distance: Float) : LandscapePart(path) {
    private lateinit var wheel: DisplayObject
    private var body: DisplayObject? = null
    private var light: DisplayObject? = null
    private var rotationSpeed = 0f
    private val colorTransform = ColorMath.createIdentity()

    /**
     * A static base part is added as a child at the same distance, so it is lit the same way as
     * the wheel.
     */
    init {
        myDistance = distance
        val d = StaticObjectPart("base", distance)
        add(d)
    }

    override fun doAttach() {
        stageModel.ticker.onTick.add(myOnTick)
        // contentContainer must contain a child named wheel, or this cast fails. body and light
        // are looked up only when wheel is a container.
        wheel = contentContainer.getChildByName("wheel") as DisplayObject
        if (wheel is DisplayObjectContainer) {
            val c = wheel as DisplayObjectContainer
            body = c.getChildByName("body")
            light = c.getChildByName("light")
        }
        update()
    }

    override fun doDetach() {
        stageModel.ticker.onTick.remove(myOnTick)
    }

    override fun doStageModelChange(delta: YoStageModelDelta) {
        // A weather change or a full change recomputes both the speed and the tint. A light-only
        // change recomputes just the tint.
        if (delta.all || delta.weather) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    fun update() {
        val speed = stageModel.windSpeed2d
        // squared wind speed taken as degrees per second, converted to radians; the sign follows the wind direction
        var v = (speed * speed * PI / 180).toFloat()
        // Worked example: a speed of 3 gives 9 degrees per second, about 0.157 radians per second.
        // A speed of -3 gives about -0.157 radians per second.
        rotationSpeed = v
        if (speed < 0) {
            v = -1f * rotationSpeed
            rotationSpeed = v
        }
        updateLight()
    }

    fun updateLight() {
        val stageModel = stageModel
        stageModel.findColorTransform(colorTransform, myDistance)
        var target = wheel
        // The distance tint goes on body when it exists, so that the light child is not darkened
        // together with it.
        if (body != null) {
            target = body!!
        }
        RenderHelper.applyColorTransform(target, colorTransform)
        val l = light
        if (l != null) {
            val light = stageModel.light
            // The lamp is shown only when the light model says it is dark for a human viewer. Its
            // color transform is then taken from the "light" entry.
            l.isVisible = light.isDarkForHuman
            if (l.isVisible) {
                val colorTransform = l.requestColorTransform()
                stageModel.findColorTransform(colorTransform, myDistance, "light")
                l.applyColorTransform()
            }
        }
    }

    private val myOnTick: Listener<Event> = object : Listener<Event> {
        override fun onEvent(event: Event?) {
            val t = stageModel.ticker
            // deltaMs is converted to seconds so that the rotation does not depend on the frame
            // rate. For example, 0.157 radians per second over a 500 ms tick adds about 0.0785
            // radians.
            val dt = t.deltaMs / 1000f
            val da = rotationSpeed * dt
            wheel.rotation = wheel.rotation + da
        }
    }
}
