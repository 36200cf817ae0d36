/*
 * Moves and fades one smoke sprite using times passed in by its Smoke. start() places the sprite
 * at a random spot within spreadRadius of the emitter, picks a start scale and spin, and shows it.
 * Each motionTick advances position, scale and rotation by the time since the last tick. Alpha
 * depends only on age: it rises from startAlpha to topAlpha, falls at alphaSpeed per second, then
 * fades linearly to 0, and the puff finishes by hiding its sprite.
 */
package yo.lib.gl.effects.smoke

import app.render.TextureSprite
import rs.lib.util.RandomUtils

/**
 * One puff of a smoke: it starts at the emitter, spread by a random offset, grows, drifts with the
 * emitter push and the wind, fades in to the smoke's top alpha, thins out and fades away. The
 * motion goes by the smoke's ticks, so a replay with past times gives the same puffs.
 */
class Puff(private val sprite: TextureSprite, private val smoke: Smoke) {
    @JvmField
    var finished = false

    private var startMs = 0L
    private var lastMs = 0L
    private var scale = 1f
    private var rotationSpeed = 0f

    fun start(time: Long) {
        startMs = time
        lastMs = time
        finished = false
        val spread = smoke.spreadRadius
        sprite.x = RandomUtils.randomLerp(-spread, spread)
        sprite.y = RandomUtils.randomLerp(-spread, spread)
        scale = smoke.startScaleRange.randomValue()
        sprite.scaleX = scale
        sprite.scaleY = scale
        rotationSpeed = if (smoke.rotationEnabled) RandomUtils.randomLerp(-30f, 30f) else 0f
        sprite.rotation = 0f
        sprite.isVisible = true
        updateAlpha(time)
    }

    fun motionTick(time: Long) {
        if (finished) return
        // dt is in seconds, so the emitter, wind and scale speeds are per second.
        val dt = (time - lastMs) / 1000f
        lastMs = time
        sprite.x = sprite.x + (smoke.emitterDx + smoke.windDx) * dt
        sprite.y = sprite.y + smoke.emitterDy * dt
        scale += smoke.scaleSpeed * dt
        sprite.scaleX = scale
        sprite.scaleY = scale
        // rotationSpeed is in degrees per second, converted here to radians for the sprite.
        if (rotationSpeed != 0f) sprite.rotation = sprite.rotation + rotationSpeed * dt * Math.PI.toFloat() / 180
        updateAlpha(time)
    }

    /**
     * The smoke's alpha settings changed.
     */
    fun onSmokeChange(time: Long) {
        if (finished) return
        updateAlpha(time)
    }

    private fun updateAlpha(time: Long) {
        val age = time - startMs
        val top = smoke.topAlpha
        val bottom = smoke.startAlpha
        // This marks the end of the thinning phase. For example, topAlphaPhaseMs 1000, top 0.6,
        // start 0.2 and alphaSpeed 0.1 give 1000 + 4000 = 5000 ms, by which point alpha is back at
        // startAlpha.
        val thinMs = smoke.topAlphaPhaseMs + ((top - bottom) / smoke.alphaSpeed * 1000f).toLong()
        val lifeMs = smoke.fadeAlphaPhaseMs + thinMs
        val alpha: Float
        if (age >= lifeMs) {
            finish()
            return
        } else if (age < smoke.topAlphaPhaseMs) {
            alpha = bottom + (top - bottom) * age / smoke.topAlphaPhaseMs
        } else if (age < thinMs) {
            alpha = top - smoke.alphaSpeed * (age - smoke.topAlphaPhaseMs) / 1000f
        } else {
            // the last phase fades whatever is left to nothing
            val left = top - smoke.alphaSpeed * (thinMs - smoke.topAlphaPhaseMs) / 1000f
            alpha = left * (lifeMs - age) / smoke.fadeAlphaPhaseMs
        }
        sprite.alpha = alpha.coerceIn(0f, 1f)
    }

    fun finish() {
        finished = true
        sprite.isVisible = false
    }

    fun dispose() {
        finished = true
        if (!sprite.isDisposed) sprite.dispose()
    }
}
