/*
 * Draws a tappable pumpkin actor made of a day sprite and a night container whose body and inner
 * glow flicker while it is dark. updateLight tints the day sprite with the stage's light transform
 * and shows the night part only when it is dark and the pumpkin's own light switch is on; it runs
 * at construction and on every stage-model change affecting light. A tap in the dark toggles that
 * switch with a click sound, otherwise it plays a random dog sound. tick() animates the glow only
 * while the night part is visible.
 */
package yo.lib.gl.effects.halloween

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import app.core.DisplayInfo
import app.audio.SoundManager
import app.events.ValueEvent
import rs.lib.gl.display.DisplayUtil
import rs.lib.gl.display.TapDetector
import rs.lib.core.Debug2
import rs.lib.mp.color.ColorMath
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.display.Rectangle
import app.render.RsMotionEvent
import app.render.TextureSprite
import rs.lib.util.RandomUtils

import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.landscape.LandscapePart
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

class Pumpkin(landscapeView: LandscapeView) : LandscapeActor(landscapeView, DisplayObjectContainer()) {
    private var glowPhase = 0f
    private val angryTapSoundNames = arrayOf("dog-05", "dog-06", "dog-08", "dog-10")
    private var isLightOn = true
    private val dayOb: DisplayObject
    private val nightOb: DisplayObjectContainer
    private val nightBodyOb: DisplayObject
    private val nightInnerGlowOb: DisplayObject
    private var glowPhaseMax = 1f
    private var glowPhaseSpeed = 0.001f
    private val ct: FloatArray? = ColorMath.createIdentity()
    private val airCt: FloatArray? = ColorMath.createIdentity()
    private val tempPoint = Point2()
    private val tapListener: TapDetector
    private val onTap: TapDetector.TapHandler
    private val onStageModelChange: Listener<Event>
    private fun handleTap() {
        val stageModel = landscapeView.stageModel
        val light = stageModel.light
        if (light.isDarkForHuman) {
            // The switch only flips in the dark; by day a tap just plays an angry sound and leaves
            // the state as it is.
            isLightOn = !isLightOn
            updateLight()
            makeSound("light_switch_1")
        } else {
            makeSound(RandomUtils.pickFromArray(angryTapSoundNames) as String?)
        }
    }

    private fun makeSound(name: String?) {
        val landscapeView: LandscapeView = landscapeView
        val soundPool: SoundManager? = landscapeView.yostage.soundPool
        if (soundPool == null) {
            return
        }
        val snd: SoundManager.SoundEntry = soundPool.load("yolib/$name")
        // Converts the actor's local x 0 to global and then into the landscape display object's
        // space to pan the sound by its horizontal position: left edge gives -1, right edge 1.
        tempPoint.x = 0f
        val gx = localToGlobal(tempPoint)
        val x = landscapeView.dob!!.globalToLocal(gx).x
        val pan = 2 * (x / landscapeView.getWidth()) - 1
        snd.pan = min(1f, max(-1f, pan))
        // Volume is fixed at 0.2 regardless of depth.
        snd.volume = min(1f, max(0f, 0.2f))
        snd.play()
    }

    private fun updateLight() {
        val landscapeView: LandscapePart = landscapeView
        // A disposed landscape has no usable stage model; debug builds fail loudly, others skip
        // the update.
        if (landscapeView.isDisposed) {
            if (Debug2.isDebug) {
                throw RuntimeException("Landscape is already disposed, landscape=" + this.landscapeView.landscape)
            }
            return
        }
        val stageModel = landscapeView.stageModel
        val light = stageModel.light
        val showNight = light.isDarkForHuman && isLightOn
        var distance = distance
        if (java.lang.Float.isNaN(distance)) {
            distance = worldZ / this.landscapeView.pixelsPerMeter
        }
        stageModel.findColorTransform(ct, distance)
        stageModel.findColorTransform(airCt, distance, "light")
        dayOb.colorTransform = ct
        nightOb.isVisible = showNight
        if (showNight) {
            // The night transform is only updated while visible, so it is refreshed when the night
            // part becomes visible again.
            nightOb.colorTransform = airCt
        }
    }

    public override fun doDispose() {
        // Detaches the listeners added in init so a disposed pumpkin no longer reacts to stage or
        // taps.
        landscapeView.stageModel.onChange.removeListener(onStageModelChange)
        tapListener.removeListener()
        super.doDispose()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (nightOb.isVisible) {
            glowPhase += glowPhaseSpeed * dt
            if (glowPhase > glowPhaseMax) {
                glowPhase = 0f
                // Each glow cycle picks a new peak in 0.5..1 and a speed of 0.05..0.45 per second;
                // the first cycle uses peak 1 at 1 per second.
                glowPhaseMax = min(1.0, Math.random() * 0.8 + 0.5).toFloat()
                glowPhaseSpeed = ((0.05f + 0.4f * Math.random()) / 1000f).toFloat()
            }
            // rises from 0 to glowPhaseMax and back to 0
            val cp = glowPhaseMax - abs(glowPhase - glowPhaseMax / 2) * 2
            // With peak 1 and glowPhase 0.25, cp is 0.5, giving body alpha 0.5 and inner glow 0.8.
            nightBodyOb.alpha = min(1.0, 0.2 + 0.6 * cp).toFloat()
            nightInnerGlowOb.alpha = min(1.0, 0.4 + 0.8 * cp).toFloat()
        }
    }

    init {
        name = "pumpkin"
        isInteractive = true
        val textureController = landscapeView.yostage.textureController
        val landscapeShareTask = textureController.landscapeShareTask
        val spriteTree = landscapeShareTask.spriteTree
        dayOb = spriteTree.createDobForKey("PumpkinDay") as TextureSprite
        dayOb.name = "day"
        container.addChild(dayOb)
        nightOb = spriteTree.createDobForKey("PumpkinNight") as DisplayObjectContainer
        nightOb.name = "night"
        container.addChild(nightOb)
        nightBodyOb = nightOb.getChildByName("body") as DisplayObject
        nightInnerGlowOb = nightOb.getChildByName("innerGlow") as DisplayObject
        val size = Point2()
        // Bounds are measured once the sprites are added.
        DisplayUtil.measureBounds(this, size)
        // Actor width and height keep the measured sprite size; only the hit area below is
        // enlarged.
        width = size.x
        height = size.y
        size.x = max(size.x, 30 * DisplayInfo.densityScale)
        size.y = max(size.y, 30 * DisplayInfo.densityScale)
        // The hit area is centred on the origin and at least 30 density-scaled units square, so
        // small pumpkins stay easy to tap.
        hitRect = Rectangle(-size.x / 2, -size.y / 2, size.x, size.y)
        onTap = object : TapDetector.TapHandler {
            override fun handle(e: RsMotionEvent) {
                handleTap()
            }
        }
        tapListener = TapDetector()
        tapListener.addListener(this, onTap)
        onStageModelChange = Listener<Event> { event ->
            if (isDisposed) return@Listener
            val e = event as ValueEvent
            val delta = e.value as YoStageModelDelta
            if (delta.all || delta.light) {
                updateLight()
            }
        }
        landscapeView.stageModel.onChange.add(onStageModelChange)
        updateLight()
    }
}
