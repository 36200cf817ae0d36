/*
 * Renders a smoke plume as a stream of pooled puff sprites driven by a fixed-delay timer. Each
 * tick advances a simulated clock by the timer delay, steps a fade alpha while one is set, moves
 * the current wind toward its target, then moves puffs, recycles finished ones into a pool and
 * spawns a new one after a random interval. Wind speed feeds a DynamicWindSpeedGenerator, whose
 * value becomes the horizontal drift windDx. Temperature and wind changes go through update(),
 * which runs the subclass hook and notifies every live puff. saturate() replays ticks to fill the
 * plume at once, while smoothStart and smoothStop fade the whole container.
 */
package yo.lib.gl.effects.smoke

import app.core.DebugLog
import app.core.Range
import app.render.TextureRegion
import app.render.TextureSprite
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.roundToInt
import rs.lib.mp.display.DisplayObjectContainer
import rs.lib.mp.display.Point2
import rs.lib.mp.event.Event
import rs.lib.mp.event.Listener
import rs.lib.mp.time.Timer
import rs.lib.util.MathUtils
import rs.lib.util.RandomUtils
import yo.lib.gl.stage.util.DynamicWindSpeedGenerator

/**
 * Base class for smoke effects.
 * While generating, a new puff is spawned after every spawnIntervalRange interval and existing puffs are moved.
 */
abstract class Smoke(
    private val puffTextures: Array<TextureRegion>,
    private val puffContainer: DisplayObjectContainer? = null
) : DisplayObjectContainer() {
    companion object {
        private const val SMOOTH_WIND_DELTA = 1f
        private const val VISIBILITY_DELTA = 0.005f
    }

    var temperature = 0f
        set(value) {
            field = value
            update()
        }

    private var visibilityAlpha = 0f

    @JvmField
    var emitterDx = 0f
    @JvmField
    var emitterDy = 0f
    @JvmField
    var windDx = 0f

    /**
     * NaN is rejected with a log and an unchanged value returns early. A new value jumps
     * currentWindSpeed only when smoothWind is false; otherwise tickSmoothWind approaches it over
     * later ticks.
     */
    var windSpeed = 0f
        set(value) {
            if (value.isNaN()) {
                DebugLog.logSevere("Smoke.setWindSpeed(), windSpeed instanceof Float.NaN")
                return
            }
            if (field == value) {
                return
            }
            field = value
            if (currentWindSpeed != value && !smoothWind) {
                currentWindSpeed = value
            }
            updateWindGenerator(currentWindSpeed)
            update()
        }

    @JvmField
    protected var currentWindSpeed = 0f

    private val myPuffs = ArrayList<Puff>()
    private var myPuffPool = ArrayList<Puff>()
    private var myNextPuffMs = 0L

    @JvmField
    var spawnIntervalRange = Range(100f, 400f)
    @JvmField
    var startAlpha = 0.2f
    @JvmField
    var topAlpha = 1f
    @JvmField
    var topAlphaPhaseMs = 500L
    @JvmField
    var fadeAlphaPhaseMs = 1000L // time to fade out
    @JvmField
    var alphaSpeed = 0.05f
    @JvmField
    var startScaleRange = Range(0.1f, 0.15f)
    @JvmField
    var scaleSpeed = 0.1f
    @JvmField
    var spreadRadius = 1f
    @JvmField
    var rotationEnabled = true
    @JvmField
    var windPuffFactor = 0.34f // scales the generator wind speed into windDx

    @JvmField
    protected var tickTimer = Timer((66.666666666666666667f * DebugLog.uiScale).toLong())
    /**
     * NaN means no fade is running; smoothStart and smoothStop set a positive or negative per-tick
     * step, and saturate sets it to 0.
     */
    private var visibilityAlphaStep = Float.NaN
    @JvmField
    var tempPoint = Point2()

    private var smoothWind = true
    /**
     * Simulated clock, advanced by the timer delay on each tick rather than read from the wall
     * clock, so puff timing follows tick count.
     */
    private var currentMs = System.currentTimeMillis()

    private val windGenerator: DynamicWindSpeedGenerator

    var generating = true

    private val motionTick = Listener<Event> {
        motionTick()
    }

    private val onGeneratorWindSpeedChange = Listener<Event> { event ->
        reflectGeneratorWindSpeed()
    }

    init {
        tickTimer.event.add(motionTick)
        windGenerator = DynamicWindSpeedGenerator().apply {
            setFps(5f)
            onChange.add(onGeneratorWindSpeedChange)
        }
        update() // derive startAlpha from topAlpha
    }

    /**
     * Time the puff stream needs to reach its steady state
     */
    private fun computeSaturationTimeMs(): Long {
        // With defaults, update() sets startAlpha to 0.05, so this is 1000 + (1 - 0.05) / 0.05 *
        // 1000 = 20000 ms.
        return (fadeAlphaPhaseMs + (topAlpha - startAlpha) / alphaSpeed * 1000f).toLong()
    }

    /**
     * Stops the timer and detaches both listeners so no tick or generator change reaches the
     * disposed puffs.
     */
    protected override fun doBeforeChildrenDispose() {
        disposePuffs()
        tickTimer.stop()
        tickTimer.event.remove(motionTick)
        windGenerator.onChange.remove(onGeneratorWindSpeedChange)
        windGenerator.dispose()
    }

    private fun disposePuffs() {
        val n = myPuffs.size
        for (i in 0 until n) {
            myPuffs[i].dispose()
        }
        myPuffs.clear()
        for (puff in myPuffPool) {
            puff.dispose()
        }
        myPuffPool.clear()
    }

    private fun motionTick() {
        if (currentMs == -1L) DebugLog.logSevere("motionTick(), myCurrentMs instanceof undefined")
        currentMs += tickTimer.delay
        if (!visibilityAlphaStep.isNaN()) {
            // Returning here skips wind and puff motion on the tick that stops playback.
            if (tickVisibilityAlpha()) return // faded out and stopped
        }
        if (smoothWind) tickSmoothWind()
        tickPuffs(currentMs)
    }

    private fun tickSmoothWind() {
        var isUpdate = false
        // Every fifth tick is skipped. Otherwise the speed moves 1 toward the target and is
        // clamped, e.g. target 3.5 from 1 gives 2, 3, 3.5. When already equal, the else branch
        // subtracts and clamps back, so the generator is still refreshed.
        if (tickTimer.repeatCount % 5 == 0) {
            return
        }
        if (currentWindSpeed < windSpeed) {
            currentWindSpeed += SMOOTH_WIND_DELTA
            if (currentWindSpeed > windSpeed) {
                currentWindSpeed = windSpeed
            }
            isUpdate = true
            updateWindGenerator(currentWindSpeed)
        } else {
            currentWindSpeed -= SMOOTH_WIND_DELTA
            if (currentWindSpeed < windSpeed) {
                currentWindSpeed = windSpeed
            }
            isUpdate = true
            updateWindGenerator(currentWindSpeed)
        }
        if (isUpdate) {
            update()
        }
    }

    /**
     * Steps the visibility alpha towards its target
     * @return true when the smoke faded out and was stopped
     */
    private fun tickVisibilityAlpha(): Boolean {
        visibilityAlpha += visibilityAlphaStep
        if (visibilityAlpha > 1) {
            visibilityAlpha = 1f
            visibilityAlphaStep = 0f
        } else if (visibilityAlpha <= 0) {
            play = false
            return true
        }
        alpha = visibilityAlpha
        return false
    }

    private fun update() {
        doUpdate()
        // startAlpha is always re-derived as 5% of topAlpha, so a value assigned to it directly
        // lasts only until the next update().
        startAlpha = topAlpha * 0.05f
        val n = myPuffs.size
        if (currentMs == -1L) DebugLog.logSevere("updatePuffs(), currentMs instanceof undefined")
        for (i in 0 until n) {
            val puff = myPuffs[i]
            puff.onSmokeChange(currentMs)
        }
    }

    /**
     * Hook for subclasses, called before the puffs are updated
     */
    protected open fun doUpdate() {
    }

    private fun updateWindGenerator(currentWindSpeed: Float) {
        // Linear map of |speed| from 0..5 onto 2..0, e.g. 0 gives 2 and 2.5 gives 1; it is passed
        // as the generator radius.
        val fps = MathUtils.mapLinear(abs(currentWindSpeed), 0f, 5f, 2f, 0f)
        // For speed 1 the period is 3 and the step 0.75.
        val period = abs((5 + currentWindSpeed) / 2)
        val step = period / 4
        val interpolationFunctor = DynamicWindSpeedGenerator.SimpleInterpolationFunctor(step, period)
        windGenerator.setBaseValue(currentWindSpeed)
        windGenerator.setRadius(fps)
        windGenerator.setInterpolationFunctor(interpolationFunctor)
        reflectGeneratorWindSpeed()
    }

    // WIND

    private fun reflectGeneratorWindSpeed() {
        val generatorValue = windGenerator.value
        // Squaring while keeping the sign makes drift grow quickly with wind: a generator value of
        // -2 gives -4 * 0.34 = -1.36.
        windDx = generatorValue * abs(generatorValue) * windPuffFactor
    }

    /**
     * Current wind speed used to render smoke (smoothed wind speed)
     */
    val generatorWindSpeed: Float get() = windGenerator.value

    // PUFF

    private fun requestPuff(): Puff {
        var puff: Puff
        // A new puff gets a random texture, a centred pivot and is added to the resolved container
        // once; pooled puffs keep their sprite there and only have finished reset.
        if (myPuffPool.size == 0) {
            val texture = puffTextures[RandomUtils.randomIntInRange(0, puffTextures.size - 1)]
            val puffSprite = TextureSprite(texture)
            puffSprite.pivotX = puffSprite.width / 2
            puffSprite.pivotY = puffSprite.height / 2
            puff = Puff(puffSprite, this)
            resolvePuffContainer().addChild(puffSprite)
        } else {
            puff = myPuffPool.removeAt(myPuffPool.size - 1)
            puff.finished = false
        }
        return puff
    }

    private fun spawnPuff(time_ms: Long = -1L) {
        // -1 is the sentinel for using wall-clock time instead of the simulated clock.
        val startTime = if (time_ms == -1L) System.currentTimeMillis() else time_ms
        val puff = requestPuff()
        myPuffs.add(puff)
        puff.start(startTime)
    }

    private fun tickPuffs(time_ms: Long) {
        var n = myPuffs.size
        var i = 0
        while (i < n) {
            val puff = myPuffs[i]
            puff.motionTick(time_ms)
            if (puff.finished) {
                // Finished puffs are removed in place; i and n are stepped back so the next puff
                // is not skipped.
                myPuffs.removeAt(i)
                myPuffPool.add(puff)
                i--
                n--
            }
            i++
        }
        if (!generating) return
        // -1 forces an immediate spawn, as set by saturate. Later spawns follow after a random
        // spawnIntervalRange value, 100 to 400 ms by default.
        if (myNextPuffMs == -1L || myNextPuffMs <= time_ms) {
            myNextPuffMs = time_ms + spawnIntervalRange.randomValue().toLong()
            spawnPuff(time_ms)
        }
    }

    fun resolvePuffContainer(): DisplayObjectContainer {
        return puffContainer ?: this
    }

    val tickDelay: Float
        get() = tickTimer.delay.toFloat()

    var play: Boolean
        get() = tickTimer.isRunning
        set(value) {
            // Setting the current state again does nothing. Starting also spawns one puff at once
            // while generating.
            if (tickTimer.isRunning == value) return
            tickTimer.isRunning = value
            windGenerator.setPlay(value)
            if (!value) {
                return
            }
            if (generating) spawnPuff(currentMs)
        }

    val ticksPerSecond: Float
        get() {
            val delay = tickDelay
            // With uiScale 1 the delay is 66 ms, about 15.2 ticks per second.
            return 1000 / delay
        }

    /**
     * Clear all puffs
     */
    fun clearPuffs() {
        val n = myPuffs.size
        for (i in 0 until n) {
            val puff = myPuffs[i]
            // Puffs are finished and pooled rather than disposed, so their sprites can be reused.
            puff.finish()
            myPuffPool.add(puff)
        }
        myPuffs.clear()
    }

    /**
     * Make it as if it was always visible (faded in)
     * the fade in time depends on fade in alpha speed and range to top alpha
     */
    fun saturate() {
        clearPuffs()

        // Skips the gradual wind approach so the replayed plume uses the target wind.
        currentWindSpeed = windSpeed // in case of smooth wind update

        visibilityAlpha = 1f
        visibilityAlphaStep = 0f

        myNextPuffMs = -1

        update()

        val saturationMs = computeSaturationTimeMs()
        val delay = tickTimer.delay
        // With defaults, 20000 ms / 66 ms rounds to 303 ticks, replayed from currentMs - 20000 up
        // to currentMs.
        var n = (saturationMs / delay.toFloat()).roundToInt()
        var time_ms = currentMs - saturationMs

        val maxSaturationTicks = 500
        // More than 500 ticks is cut down to 200 and logged.
        if (n > maxSaturationTicks) {
            n = 200
            DebugLog.logSevere("Smoke.saturate(), too many ticks, n=$n")
        }

        for (i in 0 until n) {
            time_ms += delay
            tickPuffs(time_ms)
        }
        if (myPuffs.size > 50) {
            DebugLog.logSevere("Smoke.saturate(), too many puffs, n=${myPuffs.size}")
        }
    }

    /**
     * Start smoke activity smoothly
     */
    public fun smoothStart() {
        play = true
        // With uiScale 1 and defaults this is about 20000 / 66 = 303, so visibility rises by
        // roughly 0.0033 per tick and fades in over about the saturation time.
        val fadeSpeed = computeSaturationTimeMs() / (tickTimer.delay / DebugLog.uiScale)
        visibilityAlphaStep = 1 / fadeSpeed
    }

    /**
     * Stop smoke activity smoothly
     */
    public fun smoothStop() {
        if (!play) return
        // From full visibility, -0.005 per tick reaches zero in 200 ticks, about 13 s at 66 ms,
        // and then stops the timer.
        visibilityAlphaStep = -VISIBILITY_DELTA
    }
}
