/*
 * Renders a floating ghost actor whose body and face sprites are tinted by the stage light, fading
 * it in, bobbing it on a sine wave and fading it out when its life timer runs out. start() arms
 * the timer and records the rest height, and tick() then drives fade, lifetime, flight and bobbing
 * from shared fields. A tap calls wingsFlap(), which kicks the ghost off its rest height, adds
 * life time and plays a random sound panned to its screen position. Once fully faded while
 * inactive it calls finish(), which dispatches onFinish and stops further ticking.
 */
package yo.lib.gl.effects.halloween

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

import app.audio.SoundManager
import app.events.ValueEvent
import app.events.Signal
import rs.lib.gl.actor.ActorEvent
import rs.lib.gl.display.TapDetector
import rs.lib.mp.color.ColorMath
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.display.DisplayObject
import app.render.RsMotionEvent
import rs.lib.util.RandomUtils

import yo.lib.gl.stage.landscape.LandscapeActor
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.stage.model.YoStageModelDelta

class Ghost(landscapeView: LandscapeView, container: DisplayObject?, name: String?) : LandscapeActor(landscapeView, container) {
    /**
     * IDLE until start(), FLOAT while alive, FINISH after finish(); tick() skips all its work once
     * FINISH is reached.
     */
    private var state = IDLE
    /**
     * While false, targetAlpha is forced to 0, and reaching alpha 0 in that case ends the ghost.
     */
    private var active = false
    @JvmField
    var applyLightToFace = false
    private var flyAltitude = 0f
    private var baseY = 0f
    private var yPhase = 0f
    var tapSoundNames = arrayOf("man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1")
    @JvmField
    var onFinish = Signal<ActorEvent>()
    private val bodyOb: DisplayObject
    private val faceOb: DisplayObject
    @JvmField
    var lifeDelayMs = 5000f
    @JvmField
    var applyLightToBody = true
    /**
     * Counts down by dt in tick(); -1 marks an expired timer.
     */
    private var lifeTimerMs = -1f
    private var bodyAlpha = 1f
    private var targetAlpha = 1f
    /**
     * Alpha change per millisecond: at 0.0002 a full fade from 0 to 1 takes 5000 ms.
     */
    private val alphaSpeed = 0.0002f
    /**
     * Added once per tick, not per millisecond, so one bob cycle lasts 100 ticks whatever the
     * frame time.
     */
    private val yPhaseSpeed = 0.01f
    @JvmField
    var identityVolumeZ = java.lang.Float.NaN
    private val ct: FloatArray? = ColorMath.createIdentity()
    private val airCt: FloatArray? = ColorMath.createIdentity()
    private val tapListener: TapDetector
    private val onStageModelChange: Listener<Event>
    private val onTap: TapDetector.TapHandler
    private fun finish() {
        worldY = baseY
        state = FINISH
        onFinish.dispatch(ActorEvent("ghost", this))
    }

    private fun makeTapSound() {
        val landscapeView: LandscapeView = landscapeView
        val soundPool: SoundManager? = landscapeView.yostage.soundPool
        if (soundPool == null) {
            return
        }
        val snd: SoundManager.SoundEntry = soundPool.load("yolib/" + RandomUtils.pickFromArray(tapSoundNames) as String?)
        val gx = screenX
        // Maps screenX from 0..width to -1..1, so 0 pans fully left and half the width is centred.
        val pan: Float = 2 * (gx / landscapeView.getWidth()) - 1
        if (identityVolumeZ == -1f) {
            throw Error("identityVolumeZ is not defined")
        }
        val z = worldZ
        snd.pan = min(1f, max(-1f, pan))
        // Volume falls with the square of depth: identityVolumeZ 100 and worldZ 200 give 0.4 *
        // 10000 / 40000 = 0.1, clamped to 0..1.
        snd.volume = min(1f, max(0f, 0.4f * (identityVolumeZ * identityVolumeZ / (z * z))))
        snd.play()
    }

    private fun updateFade() {
        val stageModel = landscapeView.stageModel
        val light = stageModel.light
        val lightAlpha = 0.7f
        // Full opacity in the dark, 0.7 otherwise; tick() moves alpha gradually toward this
        // target.
        targetAlpha = if (light.isDarkForHuman) 1f else lightAlpha
        if (!active) {
            targetAlpha = 0f
        }
    }

    private fun updateLight() {
        var distance = distance
        if (java.lang.Float.isNaN(distance)) {
            // Without a set distance, it is derived from worldZ in metres using the view's pixel
            // scale.
            distance = worldZ / landscapeView.view.pixelsPerMeter
        }
        val stageModel = landscapeView.stageModel
        stageModel.findColorTransform(ct, distance)
        stageModel.findColorTransform(airCt, distance, "light")
        // ct is the full light transform and airCt the "light" variant; the two flags pick one for
        // each sprite independently.
        bodyOb.colorTransform = if (applyLightToBody) ct else airCt
        bodyOb.alpha = bodyAlpha
        faceOb.colorTransform = if (applyLightToFace) ct else airCt
        faceOb.alpha = 1f
        updateFade()
    }

    public override fun doDispose() {
        // Removes exactly the listeners added in init, so the stage model no longer calls
        // updateLight on a disposed actor.
        landscapeView.stageModel.onChange.removeListener(onStageModelChange)
        tapListener.removeListener()
        super.doDispose()
    }

    fun setBodyAlpha(bodyAlpha: Float) {
        this.bodyAlpha = bodyAlpha
        bodyOb.alpha = bodyAlpha
    }

    fun start() {
        active = true
        state = FLOAT
        lifeTimerMs = lifeDelayMs
        // Flight and bob offsets are measured from this height, so worldY must already be
        // positioned when start() is called.
        baseY = worldY
        flyAltitude = 0f
        vy = 0f
        updateLight()
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        if (state == FINISH) {
            return
        }
        if (alpha != targetAlpha) {
            var step = alphaSpeed * dt
            if (targetAlpha < alpha) step = -step
            alpha += step
            // Detects overshoot: after a positive step alpha above target, or after a negative
            // step alpha below it, snaps to the target.
            if (step > 0 == (alpha > targetAlpha)) {
                alpha = targetAlpha
                if (targetAlpha == 0f) {
                    if (!active) {
                        finish()
                    }
                }
            }
        }
        if (state != FINISH) {
            lifeTimerMs -= dt
            if (lifeTimerMs < 0) {
                lifeTimerMs = -1f
                active = false
                // If already invisible the ghost ends at once; otherwise updateFade sets target 0
                // and the fade-out path above finishes it later.
                if (alpha == 0f) {
                    finish()
                    return
                }
                updateFade()
            }
            val sign: Float = landscapeView.vectorScale
            if (vy != 0f) {
                val a = 0.00002f * zScale
                val factor = a * sign
                vy += factor * dt
                val dy = vy * dt
                // With zScale 1 and vectorScale 1, vy -0.15 is braked by 0.00002 per ms², turning
                // after 7500 ms at about -562 and returning to 0 after 15000 ms; the min keeps the
                // offset on one side of baseY.
                flyAltitude = min(0f, flyAltitude + dy)
                if (flyAltitude == 0f) {
                    vy = 0f
                }
            }
            yPhase += yPhaseSpeed
            yPhase %= 1f
            // Combines the flight offset with a bob of amplitude 10 * zScale, both flipped by
            // vectorScale.
            worldY = (baseY - (flyAltitude + sin(yPhase * Math.PI * 2) * 10 * zScale * sign)).toFloat()
        }
    }

    companion object {
        private const val IDLE = 0
        private const val FLOAT = 1
        private const val FINISH = 2
    }

    init {
        this.name = name
        val landscapeView: LandscapeView = landscapeView
        isInteractive = true
        bodyOb = this.container.getChildByName("body") as DisplayObject
        faceOb = this.container.getChildByName("face") as DisplayObject
        bodyOb.alpha = 0.6f
        onStageModelChange = Listener<Event> { event ->
            val e = event as ValueEvent
            val delta = e.value as YoStageModelDelta
            if (delta.all || delta.light) {
                updateLight()
            }
        }
        onTap = object : TapDetector.TapHandler {
            override fun handle(e: RsMotionEvent) {
                wingsFlap()
                makeTapSound()
            }
        }
        landscapeView.stageModel.onChange.add(onStageModelChange)
        updateLight()
        // Starts invisible; tick() fades it in toward targetAlpha.
        alpha = 0f
        tapListener = TapDetector()
        tapListener.addListener(this, onTap)
    }

    fun wingsFlap() {
        vy = (-0.15 * zScale * landscapeView.vectorScale).toFloat()
        // Each tap extends the remaining life by 5000 ms.
        lifeTimerMs += 5000f
    }
}
